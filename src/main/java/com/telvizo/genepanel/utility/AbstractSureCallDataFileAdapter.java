package com.telvizo.genepanel.utility;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter for {@link AbstractSureCallDataFile}: writes each data file as its concrete class name ("type") and
 * its fields ("properties"), and reads it back as that class, so a job's SureCallJobArgs.json keeps each sample's kind.
 */
public class AbstractSureCallDataFileAdapter
		implements JsonSerializer<AbstractSureCallDataFile>, JsonDeserializer<AbstractSureCallDataFile> {

	private static final String TYPE = "type";
	private static final String PROPERTIES = "properties";

	@Override
	public JsonElement serialize(AbstractSureCallDataFile src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject result = new JsonObject();
		// The full class name is stored. Renaming or moving a data file class makes older job
		// files fail at Class.forName.
		result.add(TYPE, new JsonPrimitive(src.getClass().getName()));
		// Serialized as its own class, so the subclass's fields are written under "properties".
		result.add(PROPERTIES, context.serialize(src, src.getClass()));
		return result;
	}

	@Override
	public AbstractSureCallDataFile deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		JsonElement type = jsonObject.get(TYPE);
		// Without a type the kind cannot be known, so the JSON is refused rather than guessed.
		if (type == null) {
			throw new JsonParseException("Data file without its type: " + json);
		}
		try {
			// The type must name a class on the class path; an unknown name is reported as a
			// JsonParseException.
			return context.deserialize(jsonObject.get(PROPERTIES), Class.forName(type.getAsString()));
		} catch (ClassNotFoundException e) {
			throw new JsonParseException("Unknown data file type: " + type.getAsString(), e);
		}
	}
}
