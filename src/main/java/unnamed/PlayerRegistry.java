/*
 * Keeps one cached GameSettings, loaded lazily from a single-record RMS store the first time
 * current() is called, and written back whole by save() or update(). The record holds account,
 * password, music flag and sound flag, written and read in that same order, so the two methods
 * must change together. Every storage failure is printed and swallowed, and the store is always
 * closed afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 玩家设置, 保存在手机的记录库中
 */
public final class PlayerRegistry
{
	private static final String STORE = "yellzone";

	private static GameSettings settings;

	private PlayerRegistry()
	{
	}

	public static synchronized GameSettings current()
	{
		if (settings == null)
		{
			settings = new GameSettings();
			// If loading fails or the store is empty, the new object keeps its defaults and is
			// still cached, so later calls don't retry the load.
			load(settings);
		}
		return settings;
	}

	public static synchronized void update(GameSettings newSettings)
	{
		settings = newSettings;
		save();
	}

	public static synchronized void save()
	{
		// Going through current() means a save before any load first reads the store, so fields
		// not yet in memory aren't lost.
		GameSettings s = current();
		RecordStore rs = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(s.account);
			out.writeUTF(s.password);
			out.writeBoolean(s.musicOn);
			out.writeBoolean(s.soundOn);
			byte[] data = bytes.toByteArray();
			rs = RecordStore.openRecordStore(STORE, true);
			// The first addRecord in an empty store makes the only record; after that, record 1 is
			// overwritten in place, and load reads only record 1.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(rs);
		}
	}

	private static void load(GameSettings s)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				s.account = in.readUTF();
				s.password = in.readUTF();
				s.musicOn = in.readBoolean();
				s.soundOn = in.readBoolean();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(rs);
		}
	}

	private static void close(RecordStore rs)
	{
		if (rs != null)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
