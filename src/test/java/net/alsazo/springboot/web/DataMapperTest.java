/*
 * Writes one SecurityUser as JSON and XML with DataMapperImpl and as YAML with YamlMapperImpl,
 * reads it back, converts it to and from maps, and copies it, checking the fields that survive
 * each step.
 */
package net.alsazo.springboot.web;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.mapper.YamlMapper;
import net.alsazo.springboot.mapper.YamlMapperImpl;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.security.SecurityUser;

import org.junit.jupiter.api.Test;

/**
 * JSON, XML and YAML: read, write, convert, copy.
 */
class DataMapperTest {

	/**
	 * Shared fixture built by chained setters; it sets no role, which jsonAndXml checks stays out
	 * of the JSON.
	 */
	final SecurityUser user = new SecurityUser().setUsername("u").setPassword("p").setHosts(new StringSet(java.util.List.of("h"))).setAttribute("k", "v");

	@Test
	void jsonAndXml() {
		DataMapper mapper = new DataMapperImpl();
		String json = mapper.writeAsString(user, DataMapper.JSON);
		// An unset role is not written at all.
		assertThat(json).contains("\"username\":\"u\"").doesNotContain("role");
		assertThat(mapper.read(json, SecurityUser.class).getAttribute("k")).isEqualTo("v");
		String xml = mapper.writeAsString(user, DataMapper.XML);
		assertThat(xml).startsWith("<SecurityUser").contains("<username>u</username>");
		assertThat(mapper.read(xml, SecurityUser.class, DataMapper.XML).getHosts()).containsExactly("h");
		// the stream form falls back to XML too, on the same bytes
		assertThat(mapper.read(new java.io.ByteArrayInputStream(xml.getBytes()), SecurityUser.class).getUsername()).isEqualTo("u");
		// The map's "role" entry ends up in the bean, a field the fixture leaves unset.
		SecurityUser converted = mapper.convert(Map.of("username", "m", "role", "r"), SecurityUser.class);
		assertThat(converted.getRole()).isEqualTo("r");
		// copy gives a distinct object whose attributes equal the original's.
		SecurityUser copy = mapper.copy(user);
		assertThat(copy).isNotSameAs(user);
		assertThat(copy.getAttributes()).isEqualTo(user.getAttributes());
	}

	@Test
	void yaml() {
		YamlMapper mapper = new YamlMapperImpl();
		String yaml = mapper.writeAsString(user);
		// String values are written in double quotes in the YAML.
		assertThat(yaml).contains("username: \"u\"");
		assertThat(mapper.read(yaml, SecurityUser.class).getPassword()).isEqualTo("p");
		Map<?, ?> map = mapper.convert(user, Map.class);
		// Converting to a Map turns the StringSet of hosts into a plain list equal to
		// List.of("h").
		assertThat(map.get("hosts")).isEqualTo(java.util.List.of("h"));
		assertThat(mapper.copy(user, SecurityUser.class).getUsername()).isEqualTo("u");
	}

}
