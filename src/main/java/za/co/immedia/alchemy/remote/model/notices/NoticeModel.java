/*
 * A plain Java bean that the app's Gson reads from JSON and Room stores; Room reaches the private
 * fields through the getters and setters below. equals and hashCode cover the same eleven fields,
 * so two objects match only when every field, including the timestamp, is the same.
 */
package za.co.immedia.alchemy.remote.model.notices;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Objects;

/**
 * A notice on the tenant's notice board, as the server sends it and as tenant_notice caches it.
 * The tenantEvent* ints are ordinals of TenantEventType, TenantEventTTL and TenantEventPriority.
 */
@Entity(tableName = "tenant_notice")
public class NoticeModel {

    @PrimaryKey
    @NonNull
    private String id;

    private String message;

    /**
     * Stored as an ordinal, so reordering the enum's constants would change what cached rows mean.
     */
    private int tenantEventType;

    private int tenantEventTTL;

    private int tenantEventPriority;

    private String tenantId;

    private String tenant;

    /**
     * Kept as the server's string; nothing in this class parses it.
     */
    private String scheduledStart;

    private String scheduledEnd;

    /**
     * NOT NULL in the table, like id.
     */
    @NonNull
    private String createdAt;

    /**
     * A boxed Long, so this column may hold null, unlike the int fields, which default to 0.
     */
    private Long createdAtTimeStamp;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTenantEventType() {
        return tenantEventType;
    }

    public void setTenantEventType(int tenantEventType) {
        this.tenantEventType = tenantEventType;
    }

    public int getTenantEventTTL() {
        return tenantEventTTL;
    }

    public void setTenantEventTTL(int tenantEventTTL) {
        this.tenantEventTTL = tenantEventTTL;
    }

    public int getTenantEventPriority() {
        return tenantEventPriority;
    }

    public void setTenantEventPriority(int tenantEventPriority) {
        this.tenantEventPriority = tenantEventPriority;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getScheduledStart() {
        return scheduledStart;
    }

    public void setScheduledStart(String scheduledStart) {
        this.scheduledStart = scheduledStart;
    }

    public String getScheduledEnd() {
        return scheduledEnd;
    }

    public void setScheduledEnd(String scheduledEnd) {
        this.scheduledEnd = scheduledEnd;
    }

    @NonNull
    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(@NonNull String createdAt) {
        this.createdAt = createdAt;
    }

    public Long getCreatedAtTimeStamp() {
        return createdAtTimeStamp;
    }

    public void setCreatedAtTimeStamp(Long createdAtTimeStamp) {
        this.createdAtTimeStamp = createdAtTimeStamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof NoticeModel)) return false;
        NoticeModel that = (NoticeModel) o;
        // Ints are compared with == and the nullable fields through Objects.equals, so two nulls
        // count as equal. For example, two copies of notice "a" that differ only in message are
        // not equal.
        return tenantEventType == that.tenantEventType && tenantEventTTL == that.tenantEventTTL
                && tenantEventPriority == that.tenantEventPriority && Objects.equals(id, that.id)
                && Objects.equals(message, that.message) && Objects.equals(tenantId, that.tenantId)
                && Objects.equals(tenant, that.tenant) && Objects.equals(scheduledStart, that.scheduledStart)
                && Objects.equals(scheduledEnd, that.scheduledEnd) && Objects.equals(createdAt, that.createdAt)
                && Objects.equals(createdAtTimeStamp, that.createdAtTimeStamp);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects always get equal hashes.
        return Objects.hash(id, message, tenantEventType, tenantEventTTL, tenantEventPriority, tenantId, tenant,
                scheduledStart, scheduledEnd, createdAt, createdAtTimeStamp);
    }
}
