/*
 * Parses an event-mapping config into per-event settings holding an optional replacement name and
 * payload. Lookups by event id report whether a mapping exists and return its settings or null.
 */
package com.qualetra.sdk.eventmapping;

import java.util.HashMap;
import java.util.Map;

public class FlareSDKEventMapping {
	
	private final HashMap<String, FlareSDKEventSettings> eventMappingConfig = new HashMap<>();

	FlareSDKEventMapping(Map<String, Object> eventMapping) {
		if (eventMapping == null) {
			return;
		}
		
		for (String eventId : eventMapping.keySet()) {

			Object mappingObject = eventMapping.get(eventId);

			// Entries whose value is not a map are dropped, so isMappingEnabled reports false for
			// them.
			if (!(mappingObject instanceof Map)) {
				continue;
			}

			try {
				// Because generic casts are erased, only name being a String and payload being a
				// Map are checked; a failure drops that entry, while the payload's keys and values
				// are not checked.
				@SuppressWarnings("unchecked") Map<String, Object> eventSettingsConfig = (Map<String, Object>) eventMapping.get(eventId);

				FlareSDKEventSettings eventSettings = new FlareSDKEventSettings(
						(String) eventSettingsConfig.get("name"),
						(Map<String, String>) eventSettingsConfig.get("payload")
				);
				
				eventMappingConfig.put(eventId, eventSettings);
			} catch (ClassCastException ignored) {}
		}
	}
	
	public boolean isMappingEnabled(String eventId) {
		return eventMappingConfig.containsKey(eventId);
	}
	
	public FlareSDKEventSettings getEventSettings(String eventId) {
		if (isMappingEnabled(eventId)) {
			return eventMappingConfig.get(eventId);
		}

		return null;
	}

	class FlareSDKEventSettings {
		private final String name;
		private final Map<String, String> payload;

		FlareSDKEventSettings(String name, Map<String, String> payload) {
			this.name = name;
			this.payload = payload;
		}

		public String getName() {
			return name;
		}

		public Map<String, String> getPayload() {
			return payload;
		}

		/**
		 * An entry with neither name nor payload still counts as mapped; isEmpty lets callers tell
		 * it apart.
		 */
		public boolean isEmpty() {
			return name == null && payload == null;
		}

		public boolean hasName() {
			return name != null;
		}

		public boolean hasPayload() {
			return payload != null;
		}
	}
}
