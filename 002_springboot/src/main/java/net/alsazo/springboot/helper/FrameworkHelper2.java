/*
 * Builds a map from group id to artifact-to-version entries describing library versions, then
 * folds it into a VersionInfo. versionsFromPomXml reads every pom.xml packaged under
 * META-INF/maven on the classpath. versionsFromExternal reads an optional list named by the
 * version.location system property. Both write into the same caller-owned map, so whichever runs
 * later overwrites matching artifacts. populateVersions then adds one summary entry per group not
 * already present.
 */
package net.alsazo.springboot.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.VersionInfo;

import org.springframework.core.io.Resource;

final class FrameworkHelper2 {
	
	private FrameworkHelper2() {
	}
	
	private static final class Strings {
		
		private static final String PROPERTIES 		= "properties";
		private static final String DEPENDENCIES 	= "dependencies";
		private static final String DEPENDENCY 		= "dependency";
		
	}
	
	/**
	 * Target of dataMapper.convert for one dependency or list entry; an item counts only when all
	 * three fields are non-blank.
	 */
	@Getter(value = AccessLevel.PRIVATE)
	@Setter(value = AccessLevel.PRIVATE)
	private static final class VersionItem {
		
		private String groupId;
		
		private String artifactId;
		
		private String version;
		
	}

	private static final DataMapper dataMapper = FrameworkHelper1.dataMapper();
	
	static void versionsFromPomXml(Map<String, StringMap> map) {
		Resource[] resources = FrameworkHelper1.getResources("/META-INF/maven/**/pom.xml");
		ObjectHelper.callIf(
			resources != null && resources.length != 0,
			() -> {
				for (Resource resource: resources) {
					byte[] bytes = FrameworkHelper.toByteArray(resource);
					JsonNode node = dataMapper.read(bytes, JsonNode.class);
					
					JsonNode properties = ObjectHelper.callOrElse(
						node.has(Strings.PROPERTIES) && node.get(Strings.PROPERTIES).isObject(),
						() -> node.get(Strings.PROPERTIES),
						dataMapper::createObjectNode
					);
					JsonNode dependencies = ObjectHelper.callOrElse(
						node.has(Strings.DEPENDENCIES) && node.get(Strings.DEPENDENCIES).isObject(),
						() -> node.get(Strings.DEPENDENCIES),
						dataMapper::createObjectNode
					);
					// A dependencies element holding a single dependency comes back as an object
					// rather than an array, so it is wrapped into a one-element array. Anything
					// else yields an empty array.
					ArrayNode libraries = ObjectHelper.callOrElse(
						dependencies.has(Strings.DEPENDENCY) && dependencies.get(Strings.DEPENDENCY).isArray(),
						() -> (ArrayNode)dependencies.get(Strings.DEPENDENCY),
						() -> dependencies.has(Strings.DEPENDENCY) && dependencies.get(Strings.DEPENDENCY).isObject()
							? dataMapper.createArrayNode().add(dependencies.get(Strings.DEPENDENCY))
							: dataMapper.createArrayNode()
					);
					
					for (JsonNode library: libraries) {
						VersionItem item = dataMapper.convert(library, VersionItem.class);
						ObjectHelper.callIf(
								!StringHelper.isBlank(item.getGroupId()) && !StringHelper.isBlank(item.getArtifactId()) && !StringHelper.isBlank(item.getVersion()),
								() -> {
									// resolve "${...}" versions from the pom properties
									String version = ObjectHelper.callOrElse(
										item.getVersion().startsWith("${") && item.getVersion().endsWith("}"),
										() -> {
											// Strips "${" and "}" to get the property name:
											// "${lib.version}" with property lib.version "1.2 "
											// yields "1.2". An unknown property gives "", and the
											// entry is dropped below.
											String strVersion = item.getVersion().substring(2, item.getVersion().length() - 1);
											return ObjectHelper.<String>callOrElse(
												properties.has(strVersion),
												() -> properties.get(strVersion).asText(),
												() -> ""
											).trim();
										},
										() -> item.getVersion()
									);
									return ObjectHelper.callIf(
										!version.isEmpty(),
										() -> {
											// Creates the group's inner map on first use and
											// stores it back, so each group id holds one map.
											StringMap sm = ObjectHelper.useOrDefault(
												map.get(item.getGroupId()),
												StringMap::new
											);
											map.put(item.getGroupId(), sm);
											sm.put(item.getArtifactId(), version);
											return null;
										}
									);
								}
						);
					}
				}
				return null;
			}
		);
	}
	
	/**
	 * The location may use placeholders expanded by FrameworkHelper.replacePath, and the file is
	 * loaded as YAML or the DataMapper format. Only a top-level array is used, and its versions
	 * are taken as written, without property lookup.
	 */
	static void versionsFromExternal(Map<String, StringMap> map) {
		String verloc = System.getProperty("version.location");
		ObjectHelper.callIf(
			!StringHelper.isBlank(verloc),
			() -> {
				String location = FrameworkHelper.replacePath(verloc);
				Resource resource = FrameworkHelper1.getResource(location);
				return ObjectHelper.callIf( 
					resource != null && resource.isReadable(),
					() -> {
						byte[] bytes = FrameworkHelper.toByteArray(resource);
						JsonNode node = FrameworkHelper1.loadConfiguration(bytes, JsonNode.class);
						return ObjectHelper.callIf(
							node.isArray(),
							() -> {
								ArrayNode libraries = (ArrayNode)node;
								for (JsonNode library: libraries) {
									VersionItem item = dataMapper.convert(library, VersionItem.class);
									ObjectHelper.callIf(
										!StringHelper.isBlank(item.getGroupId()) && !StringHelper.isBlank(item.getArtifactId()) && !StringHelper.isBlank(item.getVersion()),
										() -> {
											StringMap sm = ObjectHelper.useOrDefault(
												map.get(item.getGroupId()),
												StringMap::new
											);
											map.put(item.getGroupId(), sm);
											sm.put(item.getArtifactId(), item.getVersion());
											return null;
										}
									);
								}
								return null;
							}
						);
					}
				);
			}
		);
	}
	
	/**
	 * Groups already in versionInfo are left untouched. For the rest, artifacts are listed as
	 * "version (artifact), ". Deleting the character two from the end drops the final comma, so
	 * {a: 1.0, b: 2.0} becomes "1.0 (a), 2.0 (b) " with a trailing space.
	 */
	static void populateVersions(VersionInfo versionInfo, Map<String, StringMap> mapVersions) {
		for (Map.Entry<String, StringMap> entry: mapVersions.entrySet()) {
			ObjectHelper.callIf(
				!versionInfo.containsKey(entry.getKey()),
				() -> {
					StringBuilder sb = new StringBuilder();
					for (Map.Entry<String, String> artifact: entry.getValue().entrySet()) {
						sb
						.append(artifact.getValue())
						.append(" (")
						.append(artifact.getKey())
						.append("), ");
					}
					ObjectHelper.runIf(
						sb.length() > 2,
						() -> sb.deleteCharAt(sb.length() - 2)
					);
					
					versionInfo.put(entry.getKey(), Option.of(sb.toString(), entry.getKey()));
					return null;
				}
			);
		}
	}
}
