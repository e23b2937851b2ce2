package net.alsazo.springboot.network.object;

import java.io.Serializable;
import java.lang.reflect.Field;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;

/**
 * One socket option given as text: name is a constant of java.net.StandardSocketOptions (e.g.
 * "SO_KEEPALIVE"), value is converted to type. prepareOption resolves both, so they can be passed
 * to setOption.
 */
@Getter
public class SocketOpt implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private Class<?> type;
	private String value;
	private transient Object optionName;
	private transient Object optionValue;

	public SocketOpt setName(String name) {
		this.name = name;
		return this;
	}

	public SocketOpt setType(Class<?> type) {
		this.type = type;
		return this;
	}

	public SocketOpt setValue(String value) {
		this.value = value;
		return this;
	}

	public SocketOpt prepareOption() {
		Field field = ObjectHelper.safeFieldOf("java.net.StandardSocketOptions", name);
		this.optionName = ObjectHelper.callIf(field != null, () -> ObjectHelper.safeGetFieldValue(field, null));
		this.optionValue = ObjectHelper.callIf(type != null && value != null, () -> StringHelper.valueOf(type, value));
		return this;
	}

}
