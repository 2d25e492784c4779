/*
 * Room DAO over the tenant_notice table of NoticeModel rows: read all, insert a batch, delete one
 * by id.
 */
package za.co.immedia.alchemy.dlc.database.repos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import za.co.immedia.alchemy.remote.model.notices.NoticeModel;

/**
 * The cached notices, newest first. Blocking: call off the main thread.
 */
@Dao
public interface NoticeDto {

    @Query("SELECT * FROM tenant_notice ORDER BY createdAt DESC")
    List<NoticeModel> getAll();

    /**
     * A notice that clashes with a stored row's key replaces that row, so inserting a fetched list
     * again refreshes rows and does not duplicate them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<NoticeModel> notices);

    @Query("DELETE FROM tenant_notice WHERE id = :id")
    void deleteById(String id);
}
