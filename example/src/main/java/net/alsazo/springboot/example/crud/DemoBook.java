package net.alsazo.springboot.example.crud;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityBase;

/**
 * Demo entity of the CRUD, grid and audit example: an audited book with an identity id. A top-level
 * class, because the CRUD queries name entities by their simple class name.
 */
@Getter @Setter
@Entity
@Audit
@Table(name = "crud_book")
public class DemoBook extends EntityBase {
	private static final long serialVersionUID = 1L;
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String title;
	private String author;
	private Integer pages;
}
