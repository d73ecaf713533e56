/*
 * Room database in the file "mistake_note_db" holding groups, mistakes, tags, notifications and
 * display records at schema version 7. getDatabase hands out one shared instance per process.
 * Creating it registers upgrade steps for older files and a callback that seeds tags only on a
 * fresh install. Display records have no DAO of their own here and are reached through
 * NotificationDao.
 */
package com.sydeRo.app.data.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.sydeRo.app.data.db.entities.DisplayRecord
import com.sydeRo.app.data.db.entities.Mistake
import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.Notification
import com.sydeRo.app.data.db.entities.Tag

/**
 * exportSchema = false means no schema JSON files are written. The version must equal the highest
 * end version among the registered migrations.
 */
@Database(entities = [MistakeGroup::class, Mistake::class, Tag::class, Notification::class, DisplayRecord::class], version = 7, exportSchema = false)
abstract class MistakeDatabase : RoomDatabase() {
    abstract fun groupDao(): GroupDao
    abstract fun mistakeDao(): MistakeDao
    abstract fun tagDao(): TagDao
    abstract fun notificationDao(): NotificationDao

    companion object {
        /**
         * Volatile so a thread reading outside the lock sees a fully published instance.
         */
        @Volatile
        private var INSTANCE: MistakeDatabase? = null

        fun getDatabase(context: Context): MistakeDatabase {
            // Double-checked locking: the fast path reads without locking, and the re-check inside
            // the lock stops two racing threads from building two databases. The inner return
            // leaves getDatabase directly.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // applicationContext keeps the singleton from holding on to a shorter-lived
                // Context that was passed in.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    MistakeDatabase::class.java,
                    "mistake_note_db"
                )
                    .addMigrations(MIGRATION_1_4, MIGRATION_2_4, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
                    .addCallback(object : RoomDatabase.Callback() {
                        // Runs only when the database file is first created, not after a
                        // migration, so upgraded installs never get these three tags. They get
                        // sortOrder 0, 1 and 2 and one shared timestamp.
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            // Milliseconds are inserted into the SQL as a plain number literal.
                            val now = System.currentTimeMillis()
                            db.execSQL("INSERT INTO tags (name, color, sortOrder, createdAt) VALUES ('政治', '#4CAF50', 0, $now)")
                            db.execSQL("INSERT INTO tags (name, color, sortOrder, createdAt) VALUES ('英语', '#2196F3', 1, $now)")
                            db.execSQL("INSERT INTO tags (name, color, sortOrder, createdAt) VALUES ('数学', '#FF9800', 2, $now)")
                        }
                    })
                    .build()
                INSTANCE = instance
                instance
            }
        }

        /** v1→v4: 添加 groups 表 + groupId */
        private val MIGRATION_1_4 = object : Migration(1, 4) {
            // A version 1 file jumps straight to 4 with this single step, then continues through
            // 5, 6 and 7. The new groups table already includes updatedAt. The groupId column is
            // nullable, so existing mistakes keep no group.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS `groups` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `name` TEXT NOT NULL,
                        `description` TEXT,
                        `createdAt` INTEGER NOT NULL DEFAULT 0,
                        `updatedAt` INTEGER NOT NULL DEFAULT 0
                    )
                """)
                database.execSQL("ALTER TABLE mistakes ADD COLUMN `groupId` INTEGER DEFAULT NULL")
                // The index name follows Room's default index_<table>_<column> pattern.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_mistakes_groupId` ON mistakes(`groupId`)")
            }
        }

        /** v2→v4: groups 表添加 updatedAt 字段 */
        private val MIGRATION_2_4 = object : Migration(2, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Expects groups to exist already at version 2. Existing groups get updatedAt 0.
                database.execSQL("ALTER TABLE `groups` ADD COLUMN `updatedAt` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** v3→v4: groups 表已存在，补加 updatedAt */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Same single statement as the version 2 step. Room picks whichever of the two
                // matches the file's starting version.
                database.execSQL("ALTER TABLE `groups` ADD COLUMN `updatedAt` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** v4→v5: 轮次管理字段 */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Defaults of 1 place every existing group and mistake in round 1.
                database.execSQL("ALTER TABLE `groups` ADD COLUMN `currentRound` INTEGER NOT NULL DEFAULT 1")
                database.execSQL("ALTER TABLE `mistakes` ADD COLUMN `round` INTEGER NOT NULL DEFAULT 1")
            }
        }

        /** v5→v6: 图片 OCR 文本搜索支持 */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing mistakes get NULL text, which the no-OCR query in MistakeDao picks up.
                database.execSQL("ALTER TABLE `mistakes` ADD COLUMN `ocrText` TEXT DEFAULT NULL")
            }
        }

        /** v6→v7: 消息通知与展示记录表 */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Notifications are keyed by a text id. receivedAt defaults to 0 for rows that do
                // not set it.
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS `notifications` (
                        `id` TEXT NOT NULL PRIMARY KEY,
                        `type` INTEGER NOT NULL,
                        `title` TEXT NOT NULL,
                        `content` TEXT NOT NULL,
                        `publishedAt` INTEGER NOT NULL,
                        `receivedAt` INTEGER NOT NULL DEFAULT 0
                    )
                """)
                // One record per notification id. reported is stored as 0 or 1.
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS `display_records` (
                        `notificationId` TEXT NOT NULL PRIMARY KEY,
                        `displayedAt` INTEGER NOT NULL,
                        `reported` INTEGER NOT NULL DEFAULT 0
                    )
                """)
            }
        }
    }
}
