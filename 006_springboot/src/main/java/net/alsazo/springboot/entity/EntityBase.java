package net.alsazo.springboot.entity;

import java.io.Serializable;

import jakarta.persistence.MappedSuperclass;

/**
 * 
 * Entity base.
 * <br/><br/>
 * <b>PERHATIAN</b>: Class ini tidak boleh dihapus!
 *
 */
@MappedSuperclass
public abstract class EntityBase implements Serializable {

}
