/*
 * Gathers library versions into a map from group id to per-artifact versions, then folds that map
 * into a VersionInfo. versionsFromPomXml reads a pom.xml found under META-INF/maven, and
 * versionsFromExternal reads a file named by the version.location system property. Both write into
 * the same map, so whichever runs later replaces an artifact's version. populateVersions turns
 * each group into one labelled entry, skipping groups the VersionInfo already holds.
 */
package net.alsazo.springboot.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.VersionInfo;

import org.springframework.core.io.Resource;

final class FrameworkHelper2 {

	private FrameworkHelper2() {}
	
	private static final class Strings {
		
		// keys
		private static final String PROPERTIES						= "properties";
		private static final String DEPENDENCIES					= "dependencies";
		private static final String DEPENDENCY						= "dependency";
	}
	
	/**
	 * One dependency record filled by dataMapper.convert; it is recorded only when the group id,
	 * artifact id and version are all non-blank.
	 */
	@SuppressWarnings("unused")
	private static final class VersionItem {
		private String groupId;
		private String artifactId;
		private String version;
		private String getGroupId() { return groupId; }
		private String getArtifactId() { return artifactId; }
		private String getVersion() { return version; }
		private void setGroupId(String groupId) { this.groupId = groupId; }
		private void setArtifactId(String artifactId) { this.artifactId = artifactId; }
		private void setVersion(String version) { this.version = version; }
	}
	
	private static final DataMapper dataMapper = FrameworkHelper1.dataMapper();
	
	@SuppressWarnings("unchecked")
	static void versionsFromPomXml(Map<String, StringMap> map) {
		// Only resources[0] is read, so when several pom files match, the rest are ignored.
		Resource[] resources = FrameworkHelper1.getResources(null, "/META-INF/maven/**/pom.xml");
		ObjectHelper.callIf(
			resources != null && resources.length != 0, 
			() -> {
				JsonNode node    = dataMapper.read(resources[0].getContentAsByteArray(), JsonNode.class);
				// A missing or non-object properties or dependencies section becomes an empty
				// object node, so later lookups find nothing instead of failing.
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
				// The dependency node may be an array or a single object; a single object is
				// wrapped in a one-element array, and any other shape gives an empty array.
				ArrayNode libraries = ObjectHelper.callOrElse(
					dependencies.has(Strings.DEPENDENCY) && dependencies.get(Strings.DEPENDENCY).isArray(),
					() -> (ArrayNode)dependencies.get(Strings.DEPENDENCY),
					() -> dependencies.has(Strings.DEPENDENCY) && dependencies.get(Strings.DEPENDENCY).isObject()
						? dataMapper.createArrayNode().add(dependencies.get(Strings.DEPENDENCY))
						: dataMapper.createArrayNode()
				);
				for (JsonNode library : libraries) {
					VersionItem item = dataMapper.convert(library, VersionItem.class);
					ObjectHelper.callIf(
						(!StringHelper.isBlank(item.getGroupId()) && 
						!StringHelper.isBlank(item.getArtifactId()) && 
						!StringHelper.isBlank(item.getVersion())),
						() -> {										
							// "${lib.version}" becomes the key "lib.version" by dropping two
							// leading characters and one trailing character, and resolves to that
							// property's trimmed text; an undefined property gives "".
							String version = ObjectHelper.callOrElse(
								(item.getVersion().startsWith("${") && item.getVersion().endsWith("}")),
								() -> {
									// pom properties
									String strVersion = item.getVersion().substring(2, item.getVersion().length() - 1);
									return ObjectHelper.callOrElse(
										properties.has(strVersion),
										() -> properties.get(strVersion).asText(), 
										() -> ""
									).trim();
								},
								() -> item.getVersion()										
							);
							// An empty resolved version, such as from an undefined property, is
							// not recorded.
							return ObjectHelper.callIf(
								!version.isEmpty(), 
								() -> {
									// Reuses the group's StringMap or creates one, and a repeated
									// artifact overwrites the earlier version.
									StringMap sm = ObjectHelper.useOrDefault(map.get(item.getGroupId()), StringMap::new);
									map.put(item.getGroupId(), sm);
									sm.put(item.getArtifactId(), version);
									return null;
								}
							);
						}
					);
				}
				return null;
			}		
		);		
	}
	
	@SuppressWarnings("unchecked")
	static void versionsFromExternal(Map<String, StringMap> map) {
		// Nothing happens when version.location is unset or blank.
		final String verloc = System.getProperty("version.location");
		ObjectHelper.callIf(
			!StringHelper.isBlank(verloc),
			() -> {
				final String location = FrameworkHelper.replacePath(verloc);
				Resource resource = FrameworkHelper1.getResource(null, location);
				return ObjectHelper.callIf(
					(resource != null && resource.isReadable()),
					() -> {
						// The loaded node must be a JSON array of objects with groupId, artifactId
						// and version; any other top-level shape is ignored, and versions are
						// stored literally without ${} resolution.
						final JsonNode node = FrameworkHelper1.loadConfiguration(resource.getContentAsByteArray(), JsonNode.class);
						return ObjectHelper.callIf(
							node.isArray(),
							() -> {							
								ArrayNode libraries = (ArrayNode)node;
								for (JsonNode library : libraries) {
									VersionItem item = dataMapper.convert(library, VersionItem.class);
									ObjectHelper.callIf(
										(!StringHelper.isBlank(item.getGroupId()) && 
										 !StringHelper.isBlank(item.getArtifactId()) && 
										 !StringHelper.isBlank(item.getVersion())),
										() -> {											
											StringMap sm = ObjectHelper.useOrDefault(map.get(item.getGroupId()), StringMap::new);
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
	 * Groups already present in versionInfo keep their direct lookups. Every other group becomes
	 * one string: for group g with artifacts a=1.0 and b=2.0 the builder holds "1.0 (a), 2.0 (b),
	 * ", and deleting the comma at length-2 leaves "1.0 (a), 2.0 (b) ", which is stored with the
	 * group id as its label.
	 */
	static void populateVersions(VersionInfo versionInfo, Map<String, StringMap> mapVersions) {
		for (Map.Entry<String, StringMap> entry : mapVersions.entrySet()) {
			ObjectHelper.callIf(
				!versionInfo.containsKey(entry.getKey()),
				() -> {
					StringBuilder sb = new StringBuilder();
					for (Map.Entry<String, String> artifact : entry.getValue().entrySet()) {
						sb.append(artifact.getValue())
						  .append(" (" + artifact.getKey() + "), ");
					}
					// For a group with no artifacts the length is 0, so nothing is deleted and an
					// empty string is stored.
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
