/*
 * Generic Gson deserializer that parses JSON into the runtime class of a supplied default object.
 * When parsing throws, it logs the JSON and returns that default.
 */
package com.selrodor.live.utils.cue.mapper;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import logging.Logger;

public final class CueGenericDeserializer<T> implements JsonDeserializer<T> {

   private final Logger logger;
   /**
    * Must be non-null: its getClass picks the target type, and this same instance is returned on
    * every failure.
    */
   private final T defaultReturnValue;
   private static final Gson gson = new Gson();

   @Override
   public T deserialize(
           JsonElement jsonElement,
           Type type,
           JsonDeserializationContext jsonDeserializationContext
   ) {
      try {
         // Parsing uses a plain static Gson rather than the context, so adapters registered with
         // the calling Gson are not applied.
         return (T) gson.fromJson(jsonElement, this.defaultReturnValue.getClass());
      } catch (Exception e) {
         this.logger.error(jsonElement.toString(), e);
         return this.defaultReturnValue;
      }
   }

   public CueGenericDeserializer(Logger logger, T defaultReturnValue) {
      this.logger = logger;
      this.defaultReturnValue = defaultReturnValue;
   }

   public static final Companion Companion = new Companion();

   public static final class Companion {

      private Companion() {}

   }
}
