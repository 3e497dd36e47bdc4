/*
 * Models an immutable user notification whose instances are made only through the nested Builder.
 * The builder starts empty, from an existing Notification, or from NotificationData read from
 * JSON. It fills in a random UUID, version 1, the current time and the info type when those are
 * unset. build() checks the required fields, defaults priority to toast and lower-cases the
 * recipients type before calling the private constructor. hasAccessRight then uses the recipients
 * type to decide whether a user session may see the notification, and equality rests on the id
 * alone.
 */
package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ZonedDateTimeSerializer;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class Notification {
  public static final String TYPE_INFO = "info";
  public static final String TYPE_LINK = "link";
  public static final String RECIPIENTS_TYPE_USER = "user";
  public static final String RECIPIENTS_TYPE_ROLE = "role";
  public static final String RECIPIENTS_TYPE_ORGANISATION = "organisation";

  /**
   * build() accepts only these three numbers as priority, and the notification keeps the plain
   * int, e.g. 10 for a popup.
   */
  public enum Priority {
    SILENT(0), TOAST(5), POPUP(10);

    public final int value;

    Priority(int value) {
      this.value = value;
    }
  }

  /**
   * Entries are lower case; build() lower-cases the given type before checking and keeping it.
   */
  public static final Set<String> ValidRecipientsTypes = SetUtil.setOf(RECIPIENTS_TYPE_USER, RECIPIENTS_TYPE_ROLE, RECIPIENTS_TYPE_ORGANISATION);

  // Optionale Eigenschaft
  private final String id;
  /**
   * At least 1 when the builder was seeded by one of its constructors with no later version()
   * call; version() itself stores any value.
   */
  private final long version;

  private final int priority;

  private final ZonedDateTime date;

  // Pflicht-Eigenschaft
  private final String subject;

  // Optionale Eigenschaft
  private final String message;

  /**
   * Read according to recipientsType as login names, role names or organisation names.
   */
  private final Set<String> recipients;
  private final String recipientsType;

  private final String originator;

  // Optionale Eigenschaft
  private final String icon;

  // Pflicht-Eigenschaft
  private final String type;

  // Optionale Eigenschaft
  private final Map<String, Object> typeSpecificData;

  /**
   * Reached only from Builder.build() after its checks; the recipients set and the type-specific
   * map are stored as the builder holds them, not copied.
   */
  private Notification(Builder notificationBuilder) {
    this.id = notificationBuilder.id;
    this.version = notificationBuilder.version;
    this.priority = notificationBuilder.priority;
    this.date = notificationBuilder.date;
    this.subject = notificationBuilder.subject;
    this.message = notificationBuilder.message;
    this.recipients = notificationBuilder.recipients;
    this.recipientsType = notificationBuilder.recipientsType;
    this.originator = notificationBuilder.originator;
    this.icon = notificationBuilder.icon;
    this.type = notificationBuilder.type;
    this.typeSpecificData = notificationBuilder.typeSpecificData;
  }

  public String getId() {
    return id;
  }

  public long getVersion() {
    return version;
  }

  public int getPriority() {
    return priority;
  }

  @JsonSerialize(using = ZonedDateTimeSerializer.class)
  public ZonedDateTime getDate() {
    return date;
  }

  public String getSubject() {
    return subject;
  }

  public String getMessage() {
    return message;
  }

  public Set<String> getRecipients() {
    return recipients;
  }

  public String getRecipientsType() {
    return recipientsType;
  }

  public String getOriginator() {
    return originator;
  }

  public String getIcon() {
    return icon;
  }

  /**
   * Type of the notification
   *
   * Currently, supported types: - Notification.TYPE_INFO --> info - Notification.TYPE_LINK --> link
   *
   * @return Type
   */
  public String getType() {
    return type;
  }

  public Map<String, Object> getTypeSpecificData() {
    return typeSpecificData;
  }

  /**
   * A null session or an unrecognised type gives false. For user recipients the login name is
   * compared case-insensitively with each entry, so a recipient "Admin" matches login "admin". For
   * roles and organisations the whole set is passed to the session, which decides whether any
   * entry matches.
   */
  @JsonIgnore
  public boolean hasAccessRight(UserSession userSession) {
    if (userSession != null) {
      if (RECIPIENTS_TYPE_USER.equals(recipientsType)) {
        for (String recipient : recipients) {
          if (recipient.equalsIgnoreCase(userSession.getLoginName())) {
            return true;
          }
        }
      } else if (RECIPIENTS_TYPE_ROLE.equals(recipientsType)) {
        return userSession.hasAnyRole(recipients);
      } else if (RECIPIENTS_TYPE_ORGANISATION.equals(recipientsType)) {
        return userSession.hasAnyOrganisation(recipients);
      }
    }

    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Notification that = (Notification) o;
    // Only the id is compared, so two versions of one notification are equal; hashCode uses the
    // same field to stay consistent.
    return id.equals(that.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }

  @Override
  public String toString() {
    return "Notification{" + "id='" + id + '\'' + ", version=" + version + ", priority=" + priority + ", date=" + date + ", subject='" + subject + '\'' + ", message='" + message + '\'' + ", recipients='" + recipients + '\'' + ", recipientsType='" + recipientsType + '\'' + ", originator='" + originator + '\'' + ", icon='" + icon + '\'' + ", type='" + type + '\'' + ", typeSpecificData=" + typeSpecificData + '}';
  }

  /**
   * priority is an Integer so that null can mean unset until build() applies the default.
   */
  public static class Builder {
    private String id;
    private long version;

    private Integer priority;

    private ZonedDateTime date;

    private String subject;
    private String message;

    private Set<String> recipients;
    private String recipientsType;

    private String originator;

    private String icon;

    private String type;
    private Map<String, Object> typeSpecificData;


    /**
     * Copies an existing notification for editing. A missing id, a version below 1, a null date
     * and an empty type get defaults. The type-specific map is copied into a new HashMap, while
     * its values and the recipients set are shared.
     */
    public Builder(Notification notification) {
      this.id = getNewIdIfNotSet(notification.id);
      this.version = getInitialVersionIfNotSet(notification.version);
      this.priority = notification.priority;
      this.date = getCurrentDateTimeIfNotSet(notification.date);
      this.subject = notification.subject;
      this.message = notification.message;
      this.recipients = notification.recipients;
      this.recipientsType = notification.recipientsType;
      this.originator = notification.originator;
      this.icon = notification.icon;
      this.type = getDefaultTypeIfNotSet(notification.type);
      this.typeSpecificData = notification.typeSpecificData == null ? null : new HashMap<>(notification.typeSpecificData);
    }


    /**
     * JSON fields that were absent arrive as null or 0, so e.g. version 0 becomes 1 here and a
     * null priority is left for build() to default.
     */
    public Builder(NotificationData notificationData) {
      this.id = getNewIdIfNotSet(notificationData.id);
      this.version = getInitialVersionIfNotSet(notificationData.version);
      this.priority = notificationData.priority;
      this.date = getCurrentDateTimeIfNotSet(notificationData.date);
      this.subject = notificationData.subject;
      this.message = notificationData.message;
      this.recipients = notificationData.recipients;
      this.recipientsType = notificationData.recipientsType;
      this.originator = notificationData.originator;
      this.icon = notificationData.icon;
      this.type = getDefaultTypeIfNotSet(notificationData.type);
      this.typeSpecificData = notificationData.typeSpecificData == null ? null : new HashMap<>(notificationData.typeSpecificData);
    }


    /**
     * Passing -1 forces version 1; subject, recipients and originator stay null and must be set
     * before build().
     */
    public Builder() {
      this.id = getNewIdIfNotSet(null);
      this.version = getInitialVersionIfNotSet(-1L);
      this.priority = null;
      this.date = getCurrentDateTimeIfNotSet(null);
      this.originator = null;
      this.type = getDefaultTypeIfNotSet(null);
    }

    private String getNewIdIfNotSet(String id) {
      return StringUtil.isNullOrEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    private String getDefaultTypeIfNotSet(String type) {
      return StringUtil.isNullOrEmpty(type) ? TYPE_INFO : type;
    }

    /**
     * Any value below 1 counts as unset: 0 or -1 become 1, while 3 stays 3.
     */
    private long getInitialVersionIfNotSet(long version) {
      return version < 1 ? 1L : version;
    }

    private ZonedDateTime getCurrentDateTimeIfNotSet(ZonedDateTime date) {
      return date == null ? ZonedDateTime.now() : date;
    }

    /**
     * Replaces the generated UUID; the value is taken as given.
     */
    public Builder id(String id) {
      this.id = id;
      return this;
    }


    public Builder version(long version) {
      this.version = version;
      return this;
    }


    public Builder priority(Priority priority) {
      this.priority = priority.value;
      return this;
    }


    public Builder date(ZonedDateTime date) {
      this.date = date;
      return this;
    }

    public Builder subject(String subject) {
      this.subject = subject;
      return this;
    }

    public Builder message(String message) {
      this.message = message;
      return this;
    }

    /**
     * Both parts are set together because the type decides how the set is read; the type may be in
     * any case, as build() lower-cases it.
     */
    public Builder recipients(Set<String> recipients, String recipientsType) {
      this.recipients = recipients;
      this.recipientsType = recipientsType;
      return this;
    }

    public Builder originator(String originator) {
      this.originator = originator;
      return this;
    }

    public Builder icon(String icon) {
      this.icon = icon;
      return this;
    }

    /**
     * Replaces the default info type; a null type makes build() fail, and the map is kept as given
     * rather than copied.
     */
    public Builder type(String type, Map<String, Object> typeSpecificData) {
      this.type = type;
      this.typeSpecificData = typeSpecificData;
      return this;
    }

    /**
     * Checks run in the order shown, and the first failure throws IllegalStateException.
     * Defaulting the priority and lower-casing the recipients type change the builder's own
     * fields, so a reused builder keeps them.
     */
    public Notification build() {
      if (this.originator == null) {
        throw new IllegalStateException("Originator must not be null.");
      }

      if (this.type == null) {
        throw new IllegalStateException("Type must not be null.");
      }

      if (this.subject == null) {
        throw new IllegalStateException("Subject must not be null.");
      }

      if (recipients == null || recipientsType == null) {
        throw new IllegalStateException("Recipients and recipients type must not be null.");
      }

      if (this.priority == null) {
        // An unset priority becomes TOAST, i.e. 5; a set priority such as 7 is rejected below
        // because it is not 0, 5 or 10.
        this.priority = Priority.TOAST.value;
      } else if (!SetUtil.setOf(Priority.SILENT.value, Priority.TOAST.value, Priority.POPUP.value).contains(priority)) {
        throw new IllegalStateException("Priority must be one of the following: " + Priority.SILENT.value + " (Silent), " + Priority.TOAST.value + " (Toast), " + Priority.POPUP.value + " (Popup)");
      }

      // The type is checked and kept in lower case, so "User" is "user" in hasAccessRight.
      recipientsType = recipientsType.toLowerCase();
      // After lower-casing, "Role" passes as "role", while "group" throws.
      if (!ValidRecipientsTypes.contains(recipientsType)) {
        throw new IllegalStateException("Recipients type must be one of the following: " + ValidRecipientsTypes);
      }

      return new Notification(this);
    }
  }
}
