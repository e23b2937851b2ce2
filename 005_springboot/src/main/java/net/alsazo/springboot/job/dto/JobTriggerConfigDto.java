/*
 * Holds a single name-value config entry tied to a trigger id and a type id; unlike the other
 * DTOs, its setters return void and cannot be chained.
 */
package net.alsazo.springboot.job.dto;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class JobTriggerConfigDto implements Serializable {

	private static final long serialVersionUID = 1039900626005431760L;
	
	private String triggerId;
	private String typeId;
	private String name;
	private String value;
	
	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
}
