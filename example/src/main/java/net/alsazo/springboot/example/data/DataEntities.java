package net.alsazo.springboot.example.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.annotation.IdPrefix;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.EntityAuditSoftDelete;
import net.alsazo.springboot.entity.EntityBase;
import net.alsazo.springboot.generator.GeneratorOdtId;
import net.alsazo.springboot.generator.GeneratorSerial20Digit;
import net.alsazo.springboot.generator.GeneratorStringId;
import net.alsazo.springboot.generator.GeneratorUUID;

/**
 * Demo entities of the data layer: audit columns, soft delete, the library's id generators, an
 * identity id, a join column and a foreign key declared with @ForeignKeyEntity. Being nested,
 * each names its entity (HQL would otherwise need "DataEntities$DemoItem").
 */
public final class DataEntities {

	private DataEntities() {}

	public enum Status { NEW, DONE }

	/**
	 * String id from StringIdGenerator, prefixed "G".
	 */
	@Getter @Setter
	@Entity(name = "DemoGroup")
	@Table(name = "demo_group")
	@IdPrefix("G")
	public static class DemoGroup extends EntityAudit {
		private static final long serialVersionUID = 1L;
		@Id @GeneratorStringId
		private String id;
		private String name;
	}

	/**
	 * Identity id (read back by the native insert), indexed name, a foreign key to demo_group.
	 */
	@Getter @Setter
	@Entity(name = "DemoItem")
	@Table(name = "demo_item", indexes = @Index(name = "ix_demo_item_name", columnList = "name"))
	@ForeignKeyEntity(name = "fk_demo_item_group", referencedEntity = DemoGroup.class, fieldJoins = @ForeignKeyJoin(field = "groupId", referencedField = "id"))
	public static class DemoItem extends EntityAudit {
		private static final long serialVersionUID = 1L;
		@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
		private Long id;
		private String name;
		private Integer qty;
		private BigDecimal price;
		private LocalDate since;
		@Enumerated(EnumType.STRING)
		private Status status;
		@Column(name = "group_id")
		private String groupId;
	}

	/**
	 * Soft delete: a delete sets deleted_on. UUID id from UUIDGenerator.
	 */
	@Getter @Setter
	@Entity(name = "DemoNote")
	@Table(name = "demo_note")
	public static class DemoNote extends EntityAuditSoftDelete {
		private static final long serialVersionUID = 1L;
		@Id @GeneratorUUID
		private String id;
		private String text;
	}

	/**
	 * Id from OdtIdGenerator; a join column to demo_group.
	 */
	@Getter @Setter
	@Entity(name = "DemoEvent")
	@Table(name = "demo_event")
	public static class DemoEvent extends EntityBase {
		private static final long serialVersionUID = 1L;
		@Id @GeneratorOdtId
		private String id;
		private String name;
		@ManyToOne
		@JoinColumn(name = "group_id", referencedColumnName = "id")
		private DemoGroup group;
	}

	/**
	 * Id from Serial20DigitGenerator.
	 */
	@Getter @Setter
	@Entity(name = "DemoSerial")
	@Table(name = "demo_serial")
	public static class DemoSerial extends EntityBase {
		private static final long serialVersionUID = 1L;
		@Id @GeneratorSerial20Digit
		private String id;
		private String name;
	}

}
