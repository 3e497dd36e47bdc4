package de.solnotor.bpc.api.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Store item objects are used to persist values in the BPc.
 *
 * Store item objects are used to long-term store small units of information for a model for later use.
 * The values can be included in actions as needed.
 *
 * It is equivalent to system parameters but can be set from the outside.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public class StoreItem {

	/**
	 * Every field is final and is set only from the builder, so a StoreItem cannot change after
	 * build(). The customFields map is stored as the reference the builder received, so a caller
	 * that keeps that map can still alter its contents.
	 */
	private final String id;
	private final String moduleId;
	private final String moduleInstanceId;
	private final String name;
	private final Object value;
	private final boolean favorite;
	private final StoreItemRestriction readRestriction;
	private final StoreItemRestriction writeRestriction;
	private final Map<String, Object> customFields;

	/**
	 * Only reachable through StoreItemBuilder.build(), so every instance has passed the non-null
	 * checks on id, value, readRestriction and writeRestriction.
	 */
	private StoreItem(StoreItemBuilder storeItemBuilder) {
		this.id = storeItemBuilder.id;
		this.moduleId = storeItemBuilder.moduleId;
		this.moduleInstanceId = storeItemBuilder.moduleInstanceId;
		this.name = storeItemBuilder.name;
		this.value = storeItemBuilder.value;
		this.favorite = storeItemBuilder.favorite;
		this.readRestriction = storeItemBuilder.readRestriction;
		this.writeRestriction = storeItemBuilder.writeRestriction;
		this.customFields = storeItemBuilder.customFields;
	}

	/**
	 * The static with* methods start a new builder with one field already set, which lets
	 * construction begin with any field, e.g. StoreItem.withId("a").withValue(1)...build().
	 */
	public static StoreItemBuilder withId(String id){
		return StoreItemBuilder.newInstance().withId(id);
	}

	public static StoreItemBuilder withModuleId(String moduleId) {
		return StoreItemBuilder.newInstance().withModuleId(moduleId);
	}

	public static StoreItemBuilder withModuleInstanceId(String moduleInstanceId) {
		return StoreItemBuilder.newInstance().withModuleInstanceId(moduleInstanceId);
	}

	public static StoreItemBuilder withName(String name) {
		return StoreItemBuilder.newInstance().withName(name);
	}

	public static StoreItemBuilder withValue(Object value) {
		return StoreItemBuilder.newInstance().withValue(value);
	}

	public static StoreItemBuilder withFavorite(boolean favorite) {
		return StoreItemBuilder.newInstance().withFavorite(favorite);
	}

	public static StoreItemBuilder withReadRestriction(StoreItemRestriction readRestriction) {
		return StoreItemBuilder.newInstance().withReadRestriction(readRestriction);
	}

	public static StoreItemBuilder withWriteRestriction(StoreItemRestriction writeRestriction) {
		return StoreItemBuilder.newInstance().withWriteRestriction(writeRestriction);
	}

	public static StoreItemBuilder withCustomFields(Map<String, Object> customFields) {
		return StoreItemBuilder.newInstance().withCustomFields(customFields);
	}

	/**
	 * Mutable builder for StoreItem. It is not safe to share between threads. Each with* call
	 * overwrites the earlier value of that field and returns the same builder, so calls can be
	 * chained in any order.
	 */
	public static class StoreItemBuilder {

		private String id;
		private String moduleId;
		private String moduleInstanceId;
		private String name;
		private Object value;
		/**
		 * Defaults to false when withFavorite is never called.
		 */
		private boolean favorite;
		private StoreItemRestriction readRestriction;
		private StoreItemRestriction writeRestriction;
		private Map<String, Object> customFields;

		private StoreItemBuilder() {}

		private static StoreItemBuilder newInstance() {
			return new StoreItemBuilder();
		}

		public StoreItemBuilder withId(String id) {
			this.id = id;
			return this;
		}

		public StoreItemBuilder withModuleId(String moduleId) {
			this.moduleId = moduleId;
			return this;
		}

		public StoreItemBuilder withModuleInstanceId(String moduleInstanceId) {
			this.moduleInstanceId = moduleInstanceId;
			return this;
		}
		public StoreItemBuilder withName(String name) {
			this.name = name;
			return this;
		}

		public StoreItemBuilder withValue(Object value) {
			this.value = value;
			return this;
		}

		public StoreItemBuilder withFavorite(boolean favorite) {
			this.favorite = favorite;
			return this;
		}

		public StoreItemBuilder withReadRestriction(StoreItemRestriction readRestriction) {
			this.readRestriction = readRestriction;
			return this;
		}

		public StoreItemBuilder withWriteRestriction(StoreItemRestriction writeRestriction) {
			this.writeRestriction = writeRestriction;
			return this;
		}

		public StoreItemBuilder withCustomFields(Map<String, Object> customFields) {
			this.customFields = customFields;
			return this;
		}

		/**
		 * Rejects a missing id, value, readRestriction or writeRestriction with
		 * IllegalStateException. moduleId, moduleInstanceId, name and customFields may stay null.
		 * equals relies on id and value being non-null.
		 */
		public StoreItem build() {
			if (id == null) {
				throw new IllegalStateException("id required");
			}

			if (value == null) {
				throw new IllegalStateException("value required");
			}

			if (readRestriction == null) {
				throw new IllegalStateException("readRestriction required");
			}

			if (writeRestriction == null) {
				throw new IllegalStateException("writeRestriction required");
			}

			return new StoreItem(this);
		}
	}

	/**
	 * Return the id of the store item.
	 *
	 * @return Store item id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Return the module id.
	 *
	 * The module id is the bundle id of the related module.
	 *
	 * @return Module id
	 */
	public String getModuleId() {
		return moduleId;
	}

	/**
	 * Return the module instance id.
	 *
	 * The module instance id is a structure name or the model name and the instance path.
	 *
	 * @return Module instance id.
	 */
	public String getModuleInstanceId() {
		return moduleInstanceId;
	}

	/**
	 * Returns the name of the store item.
	 *
	 * @return Name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the value of the store item.
	 *
	 * @return Value
	 */
	public Object getValue() {
		return this.value;
	}

	/**
	 * Returns whether the store item is marked as favorite.
	 *
	 * @return Favorite
	 */
	public boolean isFavorite() {
		return this.favorite;
	}

	/**
	 * Returns the read restrictions of the store item.
	 *
	 * @return Read restriction
	 */
	public StoreItemRestriction getReadRestriction() {
		return this.readRestriction;
	}

	/**
	 * Returns the write restrictions of the store item.
	 *
	 * @return Write restriction
	 */
	public StoreItemRestriction getWriteRestriction() {
		return this.writeRestriction;
	}

	/**
	 * Return the custom fields as map.
	 *
	 * @return Custom fields
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Map<String, Object> getCustomFields() {
		return this.customFields;
	}

	/**
	 * Compares every field, including value and customFields. id and value are compared with a
	 * direct equals call, because build() guarantees they are not null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StoreItem storeItem = (StoreItem) o;
		return favorite == storeItem.favorite && id.equals(storeItem.id) && Objects.equals(moduleId, storeItem.moduleId) && Objects.equals(moduleInstanceId, storeItem.moduleInstanceId) && Objects.equals(name, storeItem.name) && value.equals(storeItem.value) && Objects.equals(readRestriction, storeItem.readRestriction) && Objects.equals(writeRestriction, storeItem.writeRestriction) && Objects.equals(customFields, storeItem.customFields);
	}

	/**
	 * Hashes the same fields that equals compares, so two equal items always produce the same hash
	 * code.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id, moduleId, moduleInstanceId, name, value, favorite, readRestriction, writeRestriction, customFields);
	}

	@Override
	public String toString() {
		return "StoreItem{" +
			"id='" + id + '\'' +
			", moduleId='" + moduleId + '\'' +
			", moduleInstanceId='" + moduleInstanceId + '\'' +
			", name='" + name + '\'' +
			", value=" + value +
			", favorite=" + favorite +
			", readRestriction=" + readRestriction +
			", writeRestriction=" + writeRestriction +
			", customFields=" + customFields +
			'}';
	}

	/**
	 * A null session is never granted access. The role "bpcadmin" passes regardless of
	 * readRestriction. Any other session is checked against readRestriction.
	 */
	public boolean isReadableBy(UserSession userSession) {
		if (userSession == null) {
			return false;
		}

		if(userSession.hasRole("bpcadmin")) {
			return true;
		}

		return this.readRestriction != null && this.readRestriction.hasAccess(userSession);
	}

	public boolean isWriteableBy(UserSession userSession) {
		if (userSession == null) {
			return false;
		}

		if (userSession.hasRole("bpcadmin")) {
			return true;
		}

		return this.writeRestriction != null && this.writeRestriction.hasAccess(userSession);
	}

	/**
	 * Deleting is checked against writeRestriction, because there is no separate delete
	 * restriction. Whoever may write an item may therefore also delete it.
	 */
	public boolean isDeletableBy(UserSession userSession) {
		if (userSession == null) {
			return false;
		}

		if (userSession.hasRole("bpcadmin")) {
			return true;
		}

		return this.writeRestriction != null && this.writeRestriction.hasAccess(userSession);
	}

	/**
	 * @return Return this store item as json.
	 */
	public String asJsonString() throws StoreItemJsonException {
		try {
			return JsonUtil.convertPojoToJsonString(this);
		} catch (JsonProcessingException ex) {
			// The ${itemId} and ${error} placeholders are filled from the map passed alongside the
			// message. The original exception is attached as the cause.
			throw new StoreItemJsonException("Failed to convert the store item with the ID '${itemId}' to JSON: ${error}",
				MapUtil.mapOf("itemId", getId(), "error", ex.getMessage()), ex);
		}
	}

	/**
	 * @return Return this store item as map.
	 */
	public Map asJsonMap() throws StoreItemJsonException {
		// Serializes the item to a JSON string and then parses that string back into a map, so the
		// map has the same keys as the JSON output. That includes leaving out customFields when it
		// is null.
		try {
			return JsonUtil.jsonStringAsMap(JsonUtil.convertPojoToJsonString(this));
		} catch (IOException ex) {
			throw new StoreItemJsonException("Failed to convert the store item with the ID '${itemId}' to JSON: ${error}",
				MapUtil.mapOf("itemId", getId(), "error", ex.getMessage()), ex);
		}
	}
}
