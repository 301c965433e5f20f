/*
 * Keeps a chat-story editor's data in a local SQLite database: stories, chapters, chat messages,
 * roles, and a saved reading position for each file. One shared adapter serves all callers, and
 * every data method is synchronized on it. Each data method first calls ensureInitDb, which opens
 * a writable database from ChatDBHelper when none is open yet. If no database can be had, the
 * method returns a failure value: -1, false, null, or {1, 0} for reading positions. A chapter's
 * messages form a linked list through the nexttid column, and queryMessageFromPosition walks that
 * list from a given start id. The static getSQLCreate methods build the CREATE TABLE statements,
 * and close releases the database and clears the shared instance.
 */
package com.torbedor.iReader.ChatStory.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.torbedor.iReader.ChatStory.bean.ChatChapterBean;
import com.torbedor.iReader.ChatStory.bean.ChatRoleBean;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.bean.StoryWriteMessageItemBean;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Used as a lazily created singleton: getInstance returns the same adapter until close clears the
 * static reference.
 */
public class ChatDBAdapter
{
    /**
     * Shared instance; set by getInstance and reset to null by close, so the next getInstance call
     * builds a new adapter.
     */
    private static ChatDBAdapter mDBAdapter;

    /**
     * Helper that opens the database; filled by init and cleared by close.
     */
    private ChatDBHelper mDBHelper;
    /**
     * Open writable database; ensureInitDb treats a non-null value as "ready", so every query and
     * write goes through this field.
     */
    private SQLiteDatabase mDB;

    // 小说信息
    public static final String TABLENAME_STORYINFO = "storyinfo";
    /**
     * Primary key column for every table. In storyinfo, chapterinfo, messagelist and rolelist it
     * is an autoincrement integer (the "tid" values passed around). In readhistory it is a text
     * key holding a file id.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_STORY_BOOK_ID = "bookid";
    public static final String KEY_STORY_NAME = "name";
    public static final String KEY_STORY_DESC = "desc";
    public static final String KEY_STORY_CREATOR = "creator";
    public static final String KEY_STORY_NORMAL_COVER_URL = "normalcover";
    public static final String KEY_STORY_SMALL_COVER_URL = "smallcover";
    public static final String KEY_STORY_READ_UV = "readuv";
    public static final String KEY_STORY_CHAPTER_COUNT = "chaptercount";
    public static final String KEY_STORY_FROM_ONLINE = "fromonline"; // 是否来源于在线的小说
    public static final String KEY_STORY_COVER_PATH = "imagepath";
    public static final String KEY_STORY_CREATE_TIME = "createtime";

    // 章节信息
    public static final String TABLENAME_CHAPTERINFO = "chapterinfo";
    /**
     * Holds the storyinfo row id (tid), not the bookid; queryChapterList and the other chapter
     * queries filter on it with the story tid they are given.
     */
    public static final String KEY_CHAPTER_STORY_TID = "storytid";
    /**
     * Chapter id from the server; a value of 0 marks a chapter without one, which is what
     * queryFirstChapterInNoChapterId looks for.
     */
    public static final String KEY_CHAPTER_SERVER_ID = "chapterid";
    public static final String KEY_CHAPTER_ORDER_ID = "orderid";
    public static final String KEY_CHAPTER_NAME = "name";
    /**
     * Row id of the chapter's first message, the value a caller can pass as firstMsgTid to
     * queryMessageFromPosition.
     */
    public static final String KEY_CHAPTER_FIRST_MESSAGE_TID = "firstmsgtid";

    // 消息列表
    public static final String TABLENAME_MESSAGELIST = "messagelist";
    /**
     * Same column name as the chapter and role story columns, so one story tid value links all
     * three tables.
     */
    public static final String KEY_MESSAGE_STORY_TID = "storytid";
    public static final String KEY_MESSAGE_CHAPTER_TID = "chaptertid";
    public static final String KEY_MESSAGE_ROLE_NAME = "rolename";
    public static final String KEY_MESSAGE_ROLE_TYPE = "roletype";
    /**
     * Besides -1, any id that is not a message of the same story and chapter also ends the walk in
     * queryMessageFromPosition.
     */
    public static final String KEY_MESSAGE_NEXT_TID = "nexttid"; // 下一条消息id,默认为-1
    public static final String KEY_MESSAGE_CONTENT = "message";

    // 角色列表
    public static final String TABLENAME_ROLELIST = "rolelist";
    /**
     * Roles are scoped to one chapter of one story; queryRoleList filters on both this column and
     * the chapter column.
     */
    public static final String KEY_ROLE_STORY_TID = "storytid";
    public static final String KEY_ROLE_CHAPTER_TID = "chaptertid";
    public static final String KEY_ROLE_NAME = "name";
    public static final String KEY_ROLE_TYPE = "type";

    // 阅读历史,保存最后一次阅读位置
    public static final String TABLENAME_READ_HISTORY = "readhistory"; // 阅读历史纪录
    /**
     * Chapter number; values of 0 or below are stored and returned as 1.
     */
    public static final String KEY_READ_STORY_CHAPTER = "chapter"; // 阅读小说章节
    public static final String KEY_READ_STORY_POSITION = "position"; // 阅读小说位置

    /**
     * Private so that instances come only from getInstance.
     */
    private ChatDBAdapter() {}

    /**
     * The null check is repeated inside the class lock, so two threads racing on the first call
     * still create only one adapter. Later calls skip the lock.
     */
    public static ChatDBAdapter getInstance()
    {
        if (mDBAdapter == null)
        {
            synchronized (ChatDBAdapter.class)
            {
                if (mDBAdapter == null)
                {
                    mDBAdapter = new ChatDBAdapter();
                }
            }
        }
        return mDBAdapter;
    }

    /**
     * Opening is lazy and happens at most once while the fields are set: the helper and the
     * database are each fetched only when missing. If ChatDBHelper.getInstance yields null, mDB
     * stays null and ensureInitDb reports failure.
     */
    public void init()
    {
        if (mDBHelper == null)
        {
            mDBHelper = ChatDBHelper.getInstance();
        }
        if (mDB == null)
        {
            if (mDBHelper != null)
            {
                mDB = mDBHelper.getWritableDatabase();
            }
        }
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when the database is unavailable or
     * the insert fails. The bean's tid is not written; the autoincrement key assigns it.
     */
    public synchronized long insertStoryInfo(ChatStoryInfoBean storyInfoBean)
    {
        long code = -1;
        if (!ensureInitDb())
        {
            return code;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_STORY_BOOK_ID, storyInfoBean.bookId);
        values.put(KEY_STORY_NAME, storyInfoBean.name);
        values.put(KEY_STORY_DESC, storyInfoBean.desc);
        values.put(KEY_STORY_CREATOR, storyInfoBean.creator);
        values.put(KEY_STORY_NORMAL_COVER_URL, storyInfoBean.normalCoverUrl);
        values.put(KEY_STORY_SMALL_COVER_URL, storyInfoBean.smallCoverUrl);
        values.put(KEY_STORY_READ_UV, storyInfoBean.readUv);
        values.put(KEY_STORY_CHAPTER_COUNT, storyInfoBean.chapterCount);
        values.put(KEY_STORY_FROM_ONLINE, storyInfoBean.isFromOnline);
        values.put(KEY_STORY_COVER_PATH, storyInfoBean.coverPath);
        // The creation time is stamped only here; updateStoryInfo leaves it unchanged.
        values.put(KEY_STORY_CREATE_TIME, System.currentTimeMillis());
        code = mDB.insert(TABLENAME_STORYINFO, null, values);
        return code;
    }

    /**
     * Overwrites the columns of the row whose id equals storyInfoBean.tid and returns the number
     * of rows changed. That is 0 when no row has that tid, and -1 only when the database is
     * unavailable.
     */
    public synchronized long updateStoryInfo(ChatStoryInfoBean storyInfoBean)
    {
        long code = -1;
        if (!ensureInitDb())
        {
            return code;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_STORY_BOOK_ID, storyInfoBean.bookId);
        values.put(KEY_STORY_NAME, storyInfoBean.name);
        values.put(KEY_STORY_DESC, storyInfoBean.desc);
        values.put(KEY_STORY_CREATOR, storyInfoBean.creator);
        values.put(KEY_STORY_NORMAL_COVER_URL, storyInfoBean.normalCoverUrl);
        values.put(KEY_STORY_SMALL_COVER_URL, storyInfoBean.smallCoverUrl);
        values.put(KEY_STORY_READ_UV, storyInfoBean.readUv);
        values.put(KEY_STORY_CHAPTER_COUNT, storyInfoBean.chapterCount);
        values.put(KEY_STORY_FROM_ONLINE, storyInfoBean.isFromOnline);
        values.put(KEY_STORY_COVER_PATH, storyInfoBean.coverPath);
        code = mDB.update(TABLENAME_STORYINFO, values, KEY_ID + "=" + storyInfoBean.tid, null);
        return code;
    }

    /**
     * Returns the single story with this tid, or null when there is no such row. Any exception
     * while reading is logged instead of thrown.
     */
    public synchronized ChatStoryInfoBean queryStoryInfo(long storyTid)
    {
        ChatStoryInfoBean bean = null;
        if (!ensureInitDb())
        {
            return bean;
        }
        Cursor cursor = null;
        try
        {
            cursor = mDB.query(TABLENAME_STORYINFO, null, KEY_ID + "=" + storyTid, null, null,
                    null, null);
            while (cursor.moveToNext())
            {
                bean = new ChatStoryInfoBean();
                bean.tid = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                bean.bookId = cursor.getInt(cursor.getColumnIndex(KEY_STORY_BOOK_ID));
                bean.name = cursor.getString(cursor.getColumnIndex(KEY_STORY_NAME));
                bean.desc = cursor.getString(cursor.getColumnIndex(KEY_STORY_DESC));
                bean.creator = cursor.getString(cursor.getColumnIndex(KEY_STORY_CREATOR));
                bean.normalCoverUrl = cursor.getString(cursor
                        .getColumnIndex(KEY_STORY_NORMAL_COVER_URL));
                bean.smallCoverUrl = cursor.getString(cursor
                        .getColumnIndex(KEY_STORY_SMALL_COVER_URL));
                bean.readUv = cursor.getInt(cursor.getColumnIndex(KEY_STORY_READ_UV));
                bean.chapterCount = cursor.getInt(cursor.getColumnIndex(KEY_STORY_CHAPTER_COUNT));
                bean.isFromOnline = cursor.getInt(cursor.getColumnIndex(KEY_STORY_FROM_ONLINE));
                bean.coverPath = cursor.getString(cursor.getColumnIndex(KEY_STORY_COVER_PATH));
                bean.createTime = cursor.getLong(cursor.getColumnIndex(KEY_STORY_CREATE_TIME));
                // The id is the primary key, so at most one row can match; the break only stops
                // after the first.
                break;
            }
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return bean;
    }

    /**
     * Unlike queryStoryInfo, this loop does not break: rows are read in ascending id order and
     * each one replaces the previous bean. For example, rows with tid 3 and 7 both holding bookid
     * 42 yield the bean for tid 7, the most recently inserted one.
     */
    public synchronized ChatStoryInfoBean queryStoryInfoByBookId(int bookId)
    {
        ChatStoryInfoBean bean = null;
        if (!ensureInitDb())
        {
            return bean;
        }
        Cursor cursor = null;
        try
        {
            cursor = mDB.query(TABLENAME_STORYINFO, null, KEY_STORY_BOOK_ID + "=" + bookId, null,
                    null, null, KEY_ID + " asc");
            while (cursor.moveToNext())
            {
                bean = new ChatStoryInfoBean();
                bean.tid = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                bean.bookId = cursor.getInt(cursor.getColumnIndex(KEY_STORY_BOOK_ID));
                bean.name = cursor.getString(cursor.getColumnIndex(KEY_STORY_NAME));
                bean.desc = cursor.getString(cursor.getColumnIndex(KEY_STORY_DESC));
                bean.creator = cursor.getString(cursor.getColumnIndex(KEY_STORY_CREATOR));
                bean.normalCoverUrl = cursor.getString(cursor
                        .getColumnIndex(KEY_STORY_NORMAL_COVER_URL));
                bean.smallCoverUrl = cursor.getString(cursor
                        .getColumnIndex(KEY_STORY_SMALL_COVER_URL));
                bean.readUv = cursor.getInt(cursor.getColumnIndex(KEY_STORY_READ_UV));
                bean.chapterCount = cursor.getInt(cursor.getColumnIndex(KEY_STORY_CHAPTER_COUNT));
                bean.isFromOnline = cursor.getInt(cursor.getColumnIndex(KEY_STORY_FROM_ONLINE));
                bean.coverPath = cursor.getString(cursor.getColumnIndex(KEY_STORY_COVER_PATH));
                bean.createTime = cursor.getLong(cursor.getColumnIndex(KEY_STORY_CREATE_TIME));
            }
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }

        return bean;
    }

    /**
     * "count(1)" always yields exactly one row, so the loop reads it once; the story exists when
     * that count is above zero.
     */
    public synchronized boolean queryStoryExistByBookId(int bookId)
    {
        boolean exist = false;
        if (!ensureInitDb())
        {
            return exist;
        }
        Cursor cursor = null;
        try
        {
            String sql = "select count(1) from " + TABLENAME_STORYINFO + " where "
                    + KEY_STORY_BOOK_ID + "=" + bookId;
            cursor = mDB.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                exist = (cursor.getInt(0) > 0);
                break;
            }
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return exist;
    }

    /**
     * The name is bound as a selection argument rather than joined into the SQL, so quotes or
     * other SQL characters in a title are matched literally.
     */
    public synchronized boolean queryStoryExistByName(String storyName)
    {
        boolean exist = false;
        if (!ensureInitDb())
        {
            return exist;
        }
        Cursor cursor = null;
        try
        {
            String sql = "select count(1) from " + TABLENAME_STORYINFO + " where " + KEY_STORY_NAME
                    + "=?";
            cursor = mDB.rawQuery(sql, new String[] { storyName });
            while (cursor.moveToNext())
            {
                exist = (cursor.getInt(0) > 0);
                break;
            }
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return exist;
    }

    /**
     * Lists stories newest first (highest id first). A story with an empty or null creator is
     * returned for any user. A story with a creator is returned only when that creator equals the
     * current account's user name. The result is an empty list when nothing matches, and null only
     * when the database is unavailable.
     */
    public synchronized List<ChatStoryInfoBean> queryAllStoryInfoList()
    {
        List<ChatStoryInfoBean> beanList = null;
        if (!ensureInitDb())
        {
            return beanList;
        }
        beanList = new ArrayList<ChatStoryInfoBean>();
        Cursor cursor = null;
        try
        {
            // Any exception during the scan ends it, and the list gathered so far is still
            // returned.
            cursor = mDB.query(TABLENAME_STORYINFO, null, null, null, null, null, KEY_ID + " desc");
            while (cursor.moveToNext())
            {
                ChatStoryInfoBean bean = new ChatStoryInfoBean();
                bean.creator = cursor.getString(cursor.getColumnIndex(KEY_STORY_CREATOR));
                // The creator is read before any other column, so rows that are skipped cost only
                // this one read.
                if (!TextUtils.isEmpty(bean.creator)
                        && !Account.getInstance().getUserName().equals(bean.creator))
                {
                    continue;
                }
                bean.tid = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                bean.bookId = cursor.getInt(cursor.getColumnIndex(KEY_STORY_BOOK_ID));
                bean.name = cursor.getString(cursor.getColumnIndex(KEY_STORY_NAME));
                bean.desc = cursor.getString(cursor.getColumnIndex(KEY_STORY_DESC));
                bean.normalCoverUrl = cursor.getString(cursor
                        .getColumnIndex(KEY_STORY_NORMAL_COVER_URL));
                bean.smallCoverUrl = cursor.getString(cursor
                        .getColumnIndex(KEY_STORY_SMALL_COVER_URL));
                bean.readUv = cursor.getInt(cursor.getColumnIndex(KEY_STORY_READ_UV));
                bean.chapterCount = cursor.getInt(cursor.getColumnIndex(KEY_STORY_CHAPTER_COUNT));
                bean.isFromOnline = cursor.getInt(cursor.getColumnIndex(KEY_STORY_FROM_ONLINE));
                bean.coverPath = cursor.getString(cursor.getColumnIndex(KEY_STORY_COVER_PATH));
                bean.createTime = cursor.getLong(cursor.getColumnIndex(KEY_STORY_CREATE_TIME));
                beanList.add(bean);
            }
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return beanList;
    }

    /**
     * Returns the new chapter row id, or -1 on failure; orderId is stored as given, and
     * queryNextOrderId can supply the next free value.
     */
    public synchronized long insertChapter(ChatChapterBean chapterBean)
    {
        long code = -1;
        if (!ensureInitDb())
        {
            return code;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_CHAPTER_STORY_TID, chapterBean.storyTid);
        values.put(KEY_CHAPTER_SERVER_ID, chapterBean.chapterId);
        values.put(KEY_CHAPTER_ORDER_ID, chapterBean.orderId);
        values.put(KEY_CHAPTER_NAME, chapterBean.name);
        values.put(KEY_CHAPTER_FIRST_MESSAGE_TID, chapterBean.firstMessageTid);
        values.put(KEY_STORY_CREATE_TIME, System.currentTimeMillis());
        code = mDB.insert(TABLENAME_CHAPTERINFO, null, values);
        return code;
    }

    /**
     * Matches on chapterBean.tid and returns the count of rows updated, which is 0 when that
     * chapter no longer exists.
     */
    public synchronized long updateChapter(ChatChapterBean chapterBean)
    {
        long code = -1;
        if (!ensureInitDb())
        {
            return code;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_CHAPTER_STORY_TID, chapterBean.storyTid);
        values.put(KEY_CHAPTER_SERVER_ID, chapterBean.chapterId);
        values.put(KEY_CHAPTER_ORDER_ID, chapterBean.orderId);
        values.put(KEY_CHAPTER_NAME, chapterBean.name);
        values.put(KEY_CHAPTER_FIRST_MESSAGE_TID, chapterBean.firstMessageTid);
        code = mDB.update(TABLENAME_CHAPTERINFO, values, KEY_ID + "=" + chapterBean.tid, null);
        return code;
    }

    /**
     * Messages are removed only when the chapter row itself was deleted. For an unknown tid the
     * method returns false and leaves the message table untouched. Messages go by their chapter
     * tid alone, whatever their story column holds.
     */
    public synchronized boolean deleteChapter(long chapterTid)
    {
        boolean ret = false;
        if (!ensureInitDb())
        {
            return ret;
        }
        ret = mDB.delete(TABLENAME_CHAPTERINFO, KEY_ID + "=" + chapterTid, null) > 0;
        if (ret)
        {
            mDB.delete(TABLENAME_MESSAGELIST, KEY_MESSAGE_CHAPTER_TID + "=" + chapterTid, null);
        }
        return ret;
    }

    /**
     * Returns the story's chapters in ascending row-id order, which is insertion order and not
     * orderid order. The list is empty when the story has none, and null only when the database is
     * unavailable.
     */
    public synchronized List<ChatChapterBean> queryChapterList(long storyTid)
    {
        List<ChatChapterBean> beanList = null;
        if (!ensureInitDb())
        {
            return beanList;
        }
        beanList = new ArrayList<ChatChapterBean>();
        Cursor cursor = null;
        try
        {
            cursor = mDB.query(TABLENAME_CHAPTERINFO, null, KEY_CHAPTER_STORY_TID + "=" + storyTid,
                    null, null, null, KEY_ID + " asc");
            while (cursor.moveToNext())
            {
                ChatChapterBean bean = new ChatChapterBean();
                bean.tid = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                bean.storyTid = cursor.getLong(cursor.getColumnIndex(KEY_CHAPTER_STORY_TID));
                bean.chapterId = cursor.getInt(cursor.getColumnIndex(KEY_CHAPTER_SERVER_ID));
                bean.orderId = cursor.getInt(cursor.getColumnIndex(KEY_CHAPTER_ORDER_ID));
                bean.name = cursor.getString(cursor.getColumnIndex(KEY_CHAPTER_NAME));
                bean.firstMessageTid = cursor.getLong(cursor
                        .getColumnIndex(KEY_CHAPTER_FIRST_MESSAGE_TID));
                bean.createTime = cursor.getLong(cursor.getColumnIndex(KEY_STORY_CREATE_TIME));
                beanList.add(bean);
            }
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return beanList;
    }

    /**
     * True when this story already has a chapter carrying the given server chapter id.
     */
    public synchronized boolean queryChapterExistByChapterId(long storyTid, int chapterId)
    {
        boolean exist = false;
        if (!ensureInitDb())
        {
            return exist;
        }
        Cursor cursor = null;
        try
        {
            String sql = "select count(1) from " + TABLENAME_CHAPTERINFO + " where "
                    + KEY_CHAPTER_STORY_TID + "=" + storyTid + " and " + KEY_CHAPTER_SERVER_ID + "="
                    + chapterId;
            cursor = mDB.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                exist = (cursor.getInt(0) > 0);
                break;
            }
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }

        return exist;
    }

    /**
     * Returns the row id of the earliest-inserted chapter in the story whose server chapter id is
     * 0. Because the rows are sorted by id, the first row read is that chapter. Returns -1 when
     * there is no such chapter.
     */
    public synchronized long queryFirstChapterInNoChapterId(long storyTid)
    {
        long firstNoChapterId = -1;
        if (!ensureInitDb())
        {
            return firstNoChapterId;
        }
        Cursor cursor = null;
        try
        {
            String sql = "select " + KEY_ID + " from " + TABLENAME_CHAPTERINFO + " where "
                    + KEY_CHAPTER_STORY_TID + "=" + storyTid + " and " + KEY_CHAPTER_SERVER_ID
                    + "=0" + " order by " + KEY_ID;
            cursor = mDB.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                firstNoChapterId = cursor.getInt(0);
                break;
            }
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return firstNoChapterId;
    }

    /**
     * Returns one more than the story's highest orderid. For example, stored orders 1, 2 and 5
     * give 6, even though 3 and 4 are unused. The -1 result happens only when the database is
     * unavailable.
     */
    public synchronized int queryNextOrderId(long storyTid)
    {
        int nextOrderId = -1;
        if (!ensureInitDb())
        {
            return nextOrderId;
        }
        // 没有章节或查询失败时从1开始
        nextOrderId = 1;
        Cursor cursor = null;
        try
        {
            // Descending sort with a limit of "1" returns just the row holding the maximum
            // orderid.
            cursor = mDB.query(TABLENAME_CHAPTERINFO, new String[] { KEY_CHAPTER_ORDER_ID },
                    KEY_CHAPTER_STORY_TID + "=" + storyTid, null, null, null, KEY_CHAPTER_ORDER_ID
                            + " desc", "1");
            while (cursor.moveToNext())
            {
                int maxId = cursor.getInt(cursor.getColumnIndex(KEY_CHAPTER_ORDER_ID));
                nextOrderId = maxId + 1;
                break;
            }
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return nextOrderId;
    }

    /**
     * Stores nextMsgTid as given and returns the new row id. That id is known only from this
     * return value, so pointing another message's nexttid at the new row takes a later
     * updateMessage.
     */
    public synchronized long insertMessage(StoryWriteMessageItemBean messageBean)
    {
        long code = -1;
        if (!ensureInitDb())
        {
            return code;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_MESSAGE_STORY_TID, messageBean.storyTid);
        values.put(KEY_MESSAGE_CHAPTER_TID, messageBean.chapterTid);
        values.put(KEY_MESSAGE_ROLE_NAME, messageBean.mRoleName);
        values.put(KEY_MESSAGE_ROLE_TYPE, messageBean.mType);
        values.put(KEY_MESSAGE_NEXT_TID, messageBean.nextMsgTid);
        values.put(KEY_MESSAGE_CONTENT, messageBean.getContent());
        values.put(KEY_STORY_CREATE_TIME, System.currentTimeMillis());
        code = mDB.insert(TABLENAME_MESSAGELIST, null, values);
        return code;
    }

    /**
     * Rewrites every stored column of the message whose id equals messageBean.tid, including its
     * chain link, and returns the number of rows changed.
     */
    public synchronized long updateMessage(StoryWriteMessageItemBean messageBean)
    {
        long code = -1;
        if (!ensureInitDb())
        {
            return code;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_MESSAGE_STORY_TID, messageBean.storyTid);
        values.put(KEY_MESSAGE_CHAPTER_TID, messageBean.chapterTid);
        values.put(KEY_MESSAGE_ROLE_NAME, messageBean.mRoleName);
        values.put(KEY_MESSAGE_ROLE_TYPE, messageBean.mType);
        values.put(KEY_MESSAGE_NEXT_TID, messageBean.nextMsgTid);
        values.put(KEY_MESSAGE_CONTENT, messageBean.getContent());
        code = mDB
                .update(TABLENAME_MESSAGELIST, values, KEY_ID + "=" + messageBean.tid, null);
        return code;
    }

    /**
     * Removes only this row and leaves the other messages' nexttid values as they are. A message
     * that still points at the deleted id ends the walk in queryMessageFromPosition at that spot.
     */
    public synchronized boolean deleteMessage(long messageTid)
    {
        boolean ret = false;
        if (!ensureInitDb())
        {
            return ret;
        }
        ret = mDB.delete(TABLENAME_MESSAGELIST, KEY_ID + "=" + messageTid, null) > 0;
        return ret;
    }

    /**
     * Loads every message of the given story and chapter into a map keyed by row id. It then
     * follows the links from firstMsgTid to build the list in reading order. For example, rows 10
     * (next 12), 11 (next -1) and 12 (next 11), starting from 10, give the order 10, 12, 11. Rows
     * that cannot be reached from the start are left out, and an unknown firstMsgTid gives an
     * empty list.
     */
    public synchronized List<StoryWriteMessageItemBean> queryMessageFromPosition(long storyTid,
            long chapterTid, long firstMsgTid)
    {
        List<StoryWriteMessageItemBean> beanList = null;
        if (!ensureInitDb())
        {
            return beanList;
        }
        // Keyed by message tid, so each link in the walk below is a direct lookup instead of a
        // scan.
        LongSparseArray<StoryWriteMessageItemBean> originList = new LongSparseArray<StoryWriteMessageItemBean>();
        Cursor cursor = null;
        long time1 = System.currentTimeMillis();
        try
        {
            String sectionArg = KEY_MESSAGE_STORY_TID + "=" + storyTid + " and "
                    + KEY_MESSAGE_CHAPTER_TID + "=" + chapterTid;
            cursor = mDB.query(TABLENAME_MESSAGELIST, null, sectionArg, null, null, null, KEY_ID
                    + " asc");
            while (cursor.moveToNext())
            {
                StoryWriteMessageItemBean bean = new StoryWriteMessageItemBean();
                bean.tid = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                bean.storyTid = cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_STORY_TID));
                bean.chapterTid = cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_CHAPTER_TID));
                bean.mRoleName = cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ROLE_NAME));
                // Keeps the role name as loaded in its own field, apart from mRoleName, which
                // other code may change.
                bean.originRoleName = bean.mRoleName;
                bean.mType = cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_ROLE_TYPE));
                bean.nextMsgTid = cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_NEXT_TID));
                bean.setContent(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_CONTENT)));
                bean.createTime = cursor.getLong(cursor.getColumnIndex(KEY_STORY_CREATE_TIME));
                originList.put(bean.tid, bean);
            }
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        long time2 = System.currentTimeMillis();
        // Logs how long the database read took; time3 below logs how long the walk took.
        LOG.I("testTime", "time2=" + (time2 - time1));
        beanList = new ArrayList<StoryWriteMessageItemBean>();
        // 从firstMsgTid开始,沿nextMsgTid链接依次取出消息
        StoryWriteMessageItemBean itemBean = originList.get(firstMsgTid);
        if (itemBean != null)
        {
            beanList.add(itemBean);
            // -1 is the stored end-of-chain marker.
            while (itemBean.nextMsgTid != -1)
            {
                itemBean = originList.get(itemBean.nextMsgTid);
                // The next id is not among this chapter's rows, so the list ends here instead of
                // adding a null.
                if (itemBean == null)
                {
                    break;
                }
                beanList.add(itemBean);
            }
            originList.clear();
        }
        long time3 = System.currentTimeMillis();
        LOG.I("testTime", "time3=" + (time3 - time2));
        return beanList;
    }

    /**
     * Returns the new role row id, or -1; the creation time is set only on insert.
     */
    public synchronized long insertChatRole(ChatRoleBean chatRoleBean)
    {
        long code = -1;
        if (!ensureInitDb())
        {
            return code;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_ROLE_STORY_TID, chatRoleBean.storyTid);
        values.put(KEY_ROLE_CHAPTER_TID, chatRoleBean.chapterTid);
        values.put(KEY_ROLE_NAME, chatRoleBean.roleName);
        values.put(KEY_ROLE_TYPE, chatRoleBean.roleType);
        values.put(KEY_STORY_CREATE_TIME, System.currentTimeMillis());
        code = mDB.insert(TABLENAME_ROLELIST, null, values);
        return code;
    }

    /**
     * Matches on chatRoleBean.tid and returns the number of rows changed.
     */
    public synchronized long updateChatRole(ChatRoleBean chatRoleBean)
    {
        long code = -1;
        if (!ensureInitDb())
        {
            return code;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_ROLE_STORY_TID, chatRoleBean.storyTid);
        values.put(KEY_ROLE_CHAPTER_TID, chatRoleBean.chapterTid);
        values.put(KEY_ROLE_NAME, chatRoleBean.roleName);
        values.put(KEY_ROLE_TYPE, chatRoleBean.roleType);
        code = mDB.update(TABLENAME_ROLELIST, values, KEY_ID + "=" + chatRoleBean.tid, null);
        return code;
    }

    /**
     * Returns the chapter's roles in ascending id order, except that each role of type 1 is moved
     * to the front as it is read. Several type-1 roles therefore end up in reverse id order. For
     * example, ids 1 (type 0), 2 (type 1) and 3 (type 1) give 3, 2, 1.
     */
    public synchronized List<ChatRoleBean> queryRoleList(long storyTid, long chapterTid)
    {
        List<ChatRoleBean> beanList = null;
        if (!ensureInitDb())
        {
            return beanList;
        }
        beanList = new ArrayList<ChatRoleBean>();
        Cursor cursor = null;
        try
        {
            cursor = mDB.query(TABLENAME_ROLELIST, null, KEY_ROLE_STORY_TID + "=" + storyTid
                    + " and " + KEY_ROLE_CHAPTER_TID + "=" + chapterTid, null, null, null, KEY_ID
                    + " asc");
            while (cursor.moveToNext())
            {
                ChatRoleBean bean = new ChatRoleBean();
                bean.tid = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                bean.storyTid = cursor.getLong(cursor.getColumnIndex(KEY_ROLE_STORY_TID));
                bean.chapterTid = cursor.getLong(cursor.getColumnIndex(KEY_ROLE_CHAPTER_TID));
                bean.roleName = cursor.getString(cursor.getColumnIndex(KEY_ROLE_NAME));
                bean.roleType = cursor.getInt(cursor.getColumnIndex(KEY_ROLE_TYPE));
                bean.createTime = cursor.getLong(cursor.getColumnIndex(KEY_STORY_CREATE_TIME));
                if (bean.roleType == 1)
                {
                    beanList.add(0, bean);
                } else
                {
                    beanList.add(bean);
                }
            }
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return beanList;
    }

    /**
     * Deletes by roleBean.tid only; true when a row was removed.
     */
    public synchronized boolean deleteRole(ChatRoleBean roleBean)
    {
        boolean ret = false;
        if (!ensureInitDb())
        {
            return ret;
        }
        ret = mDB.delete(TABLENAME_ROLELIST, KEY_ID + "=" + roleBean.tid, null) > 0;
        return ret;
    }

    /**
     * Returns {chapter, position} for the file. The chapter is raised to at least 1. {1, 0} comes
     * back when no row exists, when the database is unavailable, or when the read throws.
     */
    public synchronized int[] queryReadHistoryPosition(String fileId) {
        if (!ensureInitDb()) {
            return new int[] {1, 0};
        }
        Cursor cursor = null;
        try {
            // In this table the id column is text, so the file id is bound as a string argument
            // and must match exactly.
            cursor = mDB.query(TABLENAME_READ_HISTORY, null, KEY_ID + "=?", new String[] {fileId}, null, null, null);
            while (cursor.moveToNext()) {
                int[] result = new int[2];
                result[0] = cursor.getInt(cursor.getColumnIndex(KEY_READ_STORY_CHAPTER));
                if (result[0] <= 0) {
                    result[0] = 1;
                }
                result[1] = cursor.getInt(cursor.getColumnIndex(KEY_READ_STORY_POSITION));
                return result;
            }
        } catch (Exception e) {
            LOG.E("sqlException", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return new int[] {1, 0};
    }

    /**
     * Saves the last reading spot for a file. Because id is this table's primary key, replace
     * inserts a new row or overwrites the existing row for the same file id. So each file keeps
     * one position. Returns the row id or -1.
     */
    public synchronized long insertReadHistoryPosition(String fileId, int chapterNumber, int position) {
        if (!ensureInitDb()) {
            return -1;
        }
        if (chapterNumber <= 0) {
            chapterNumber = 1;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_ID, fileId);
        values.put(KEY_READ_STORY_POSITION, position);
        values.put(KEY_READ_STORY_CHAPTER, chapterNumber);
        long result = mDB.replace(TABLENAME_READ_HISTORY, null, values);
        return result;
    }

    /**
     * One column of a CREATE TABLE statement: its name and the SQL type text written after it.
     */
    private static class Field
    {
        private String name;
        private String type;

        private Field(String name, String type)
        {
            this.name = name;
            this.type = type;
        }
    }
    
    /**
     * Columns are listed in the order they appear in the generated statement; the types here must
     * fit the cursor getters used by the story queries.
     */
    public static synchronized String getSQLCreateStoryInfo() {
        List<Field> fields = new ArrayList<Field>();
        // SQLite's AUTOINCREMENT keeps ids of deleted rows from being reused, so a stale stored
        // tid never matches a newer row.
        fields.add(new Field(KEY_ID, "integer primary key autoincrement"));
        fields.add(new Field(KEY_STORY_BOOK_ID, "integer"));
        fields.add(new Field(KEY_STORY_NAME, "text"));
        fields.add(new Field(KEY_STORY_DESC, "text"));
        fields.add(new Field(KEY_STORY_CREATOR, "text"));
        fields.add(new Field(KEY_STORY_NORMAL_COVER_URL, "text"));
        fields.add(new Field(KEY_STORY_SMALL_COVER_URL, "text"));
        fields.add(new Field(KEY_STORY_READ_UV, "integer"));
        fields.add(new Field(KEY_STORY_CHAPTER_COUNT, "integer"));
        fields.add(new Field(KEY_STORY_FROM_ONLINE, "integer"));
        fields.add(new Field(KEY_STORY_COVER_PATH, "text"));
        fields.add(new Field(KEY_STORY_CREATE_TIME, "integer"));
        return getCreateSql(TABLENAME_STORYINFO, fields).toString();
    }
    
    /**
     * Also declares a bookid column, which insertChapter and updateChapter do not write.
     */
    public static synchronized String getSQLCreateStoryChapterInfo() {
        List<Field> fields = new ArrayList<Field>();
        fields.add(new Field(KEY_ID, "integer primary key autoincrement"));
        fields.add(new Field(KEY_STORY_BOOK_ID, "integer"));
        fields.add(new Field(KEY_CHAPTER_STORY_TID, "integer"));
        fields.add(new Field(KEY_CHAPTER_SERVER_ID, "integer"));
        fields.add(new Field(KEY_CHAPTER_ORDER_ID, "integer"));
        fields.add(new Field(KEY_CHAPTER_NAME, "text"));
        fields.add(new Field(KEY_CHAPTER_FIRST_MESSAGE_TID, "integer"));
        fields.add(new Field(KEY_STORY_CREATE_TIME, "integer"));
        return getCreateSql(TABLENAME_CHAPTERINFO, fields).toString();
    }
    
    public static synchronized String getSQLCreateMessageList() {
        
        List<Field> fields = new ArrayList<Field>();
        fields.add(new Field(KEY_ID, "integer primary key autoincrement"));
        fields.add(new Field(KEY_MESSAGE_STORY_TID, "integer"));
        fields.add(new Field(KEY_MESSAGE_CHAPTER_TID, "integer"));
        fields.add(new Field(KEY_MESSAGE_ROLE_NAME, "text"));
        fields.add(new Field(KEY_MESSAGE_ROLE_TYPE, "integer"));
        // Integer column that holds the chain link; the default of -1 is supplied by the code that
        // writes the bean, not by this schema.
        fields.add(new Field(KEY_MESSAGE_NEXT_TID, "integer"));
        fields.add(new Field(KEY_MESSAGE_CONTENT, "text"));
        fields.add(new Field(KEY_STORY_CREATE_TIME, "integer"));
        return getCreateSql(TABLENAME_MESSAGELIST, fields).toString();
    }
    
    public static synchronized String getSQLCreateRoleList() {
        List<Field> fields = new ArrayList<Field>();
        fields.add(new Field(KEY_ID, "integer primary key autoincrement"));
        fields.add(new Field(KEY_ROLE_STORY_TID, "integer"));
        fields.add(new Field(KEY_ROLE_CHAPTER_TID, "integer"));
        fields.add(new Field(KEY_ROLE_NAME, "text"));
        fields.add(new Field(KEY_ROLE_TYPE, "integer"));
        fields.add(new Field(KEY_STORY_CREATE_TIME, "integer"));
        return getCreateSql(TABLENAME_ROLELIST, fields).toString();
    }
    
    /**
     * The id column is text and is declared as the primary key through the priKey argument; that
     * key is what lets replace overwrite a file's existing row.
     */
    public static synchronized String getSQLCreateReadHistory() {
        List<Field> fields = new ArrayList<Field>();
        fields.add(new Field(KEY_ID, "text"));
        fields.add(new Field(KEY_READ_STORY_CHAPTER, "integer"));
        fields.add(new Field(KEY_READ_STORY_POSITION, "integer"));
        return getCreateSql(TABLENAME_READ_HISTORY, fields, KEY_ID).toString();
    }
    
    /**
     * Overload for tables whose key is declared inline in a column type, so no PRIMARY KEY clause
     * is added.
     */
    private static StringBuilder getCreateSql(String tablename, List<Field> fields) {
        return getCreateSql(tablename, fields, null);
    }
    
    /**
     * Joins the fields as "name type" pairs with a comma after each one except the last index,
     * then appends the optional key clause. For example, the read-history fields give "create
     * table if not exists readhistory (id text,chapter integer,position integer, PRIMARY KEY
     * (id));". "if not exists" makes running the statement again harmless.
     */
    private static StringBuilder getCreateSql(String tableName, List<Field> fields, String priKey) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append(tableName).append(" (");
        int j = fields.size();
        for (int i = 0; i < j; i++) {
            Field curField = fields.get(i);
            if (curField != null) {
                sb.append(curField.name).append(" ").append(curField.type);
                if (i != j - 1) {
                    sb.append(",");
                }
            }
        }
        if (priKey != null) {
            sb.append(", PRIMARY KEY ").append("(").append(priKey).append(")");
        }
        sb.append(");");
        return sb;
    }
    
    /**
     * Opens the database on demand, so a data method called after close reopens it. Returns false
     * only when init could not get a database.
     */
    private boolean ensureInitDb()
    {
        if (mDB == null)
        {
            init();
        }
        return mDB != null;
    }

    /**
     * Closes the database and then its helper and clears all three references. The next
     * getInstance therefore builds a fresh adapter and the next data call reopens the database.
     * Exceptions from closing are logged instead of thrown.
     */
    public void close()
    {
        try
        {
            if (mDB != null)
            {
                mDB.close();
            }
            if (mDBHelper != null)
            {
                mDBHelper.close();
            }
            mDB = null;
            mDBHelper = null;
            mDBAdapter = null;
        } catch (Exception e)
        {
            LOG.E("sqlException", e.getMessage());
        }
    }
}
