/*
 * Plain public-field holder that Jackson fills from notification JSON, ignoring unknown
 * properties; Notification.Builder turns it into a validated Notification.
 */
package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.util.ZonedDateTimeDeserializer;
import de.solnotor.bpc.util.ZonedDateTimeSerializer;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
/**
 * Helper class to read Notification-Objects from json
 */
public class NotificationData {

  public String id;
  /**
   * Absent in the JSON it stays 0, which the builder turns into 1.
   */
  public long version;

  /**
   * Boxed so a missing priority stays null and build() can default it.
   */
  public Integer priority;

  @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
  @JsonSerialize(using = ZonedDateTimeSerializer.class)
  public ZonedDateTime date;

  public String subject;

  public String message;

  public Set<String> recipients;
  public String recipientsType;

  public String originator;

  public String icon;

  public String type;
  public Map<String, Object> typeSpecificData;
}
