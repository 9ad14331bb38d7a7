package com.ValreRio.HummingbirdUpdater;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

/**
 * Reads a ZIP archive and edits it in place: entries can be removed, appended
 * and the central directory rewritten, or the archive copied to a new file.
 */
public class ZipArchive
{
	public class CentralEntry
	{
        /**
         * Shallow copy: the name, extra and comment arrays are shared with the original.
         */
        public CentralEntry copy()
        {
            CentralEntry ce = new CentralEntry();
                    
            ce.signature = signature;
            ce.versionMadeBy = versionMadeBy;
            ce.versionNeeded = versionNeeded;
            ce.flags = flags;
            ce.compression = compression;
            ce.modTime = modTime;
            ce.modDate = modDate;
            ce.crc = crc;
            ce.compressedSize = compressedSize;
            ce.uncompressedSize = uncompressedSize;
            ce.nameLength = nameLength;
            ce.extraLength = extraLength;
            ce.commentLength = commentLength;
            ce.diskNumber = diskNumber;
            ce.internalAttributes = internalAttributes;
            ce.externalAttributes = externalAttributes;
            ce.localHeaderOffset = localHeaderOffset;
            ce.name = name;
            ce.extra = extra;
            ce.comment = comment;
            ce.position = position;
            
            return ce;
        }
        
        /**
         * Returns copy() instead of calling super.clone, so no CloneNotSupportedException is
         * thrown even though the class does not implement Cloneable.
         */
        @Override
        public Object clone() throws CloneNotSupportedException
        {
            return copy();
        }
        
		// Signature - 0x02014b50
		public int signature;
		public short versionMadeBy;
		// Version needed to extract (minimum)
		public short versionNeeded;
		// General purpose bit flag
		public short flags;
		// Compression method
		public short compression;
		// File last modification time
		public short modTime;
		// File last modification date
		public short modDate;
		// CRC-32
		public int crc;
		public int compressedSize;
		public int uncompressedSize;
		public short nameLength;
		public short extraLength;
		public short commentLength;
		// Disk number where file starts
		public short diskNumber;
		public short internalAttributes;
		public int externalAttributes;
		// Offset of the local file header
		public int localHeaderOffset;
		public String name;
		public byte[] extra;
		public byte[] comment;
		/** File position (seek) */
		public long position;
	}

	public class EndRecord
	{
		// Signature - 0x06054b50
		public int signature;
		// Number of this disk
		public short diskNumber;
		// Disk where central directory starts
		public short centralDirDisk;
		// No of entries in the central directory on this disk
		public short diskEntries;
		// Total number of entries in the central directory
		public short totalEntries;
		// Size of central directory (bytes)
		public int directorySize;
		// Offset of start of central directory
		public int directoryOffset;
		public short commentLength;
		public byte[] comment;
		/** File position (seek) */
		public long position;
	}

	public class LocalEntry
	{
		// Signature - 0x04034b50
		public int signature;
		// Version needed to extract (minimum)
		public short versionNeeded;
		// General purpose bit flag
		public short flags;
		// Compression method
		public short compression;
		// File last modification time
		public short modTime;
		// File last modification date
		public short modDate;
		// CRC-32
		public int crc;
		public int compressedSize;
		public int uncompressedSize;
		// File name length (n)
		public short nameLength;
		// Extra field length (m)
		public short extraLength;
		public String name;
		public byte[] extra;

		/** File position (seek) */
		public long position = -1L;
	}

	public enum Signature
	{

		LOCAL_FILE_HEADER(0x04034b50L), 
		EXTRA_DATA_RECORD(0x08074b50L), 
		CENTRAL_DIRECTORY(0x02014b50L), 
		END_OF_CENTRAL_DIRECTORY(0x06054b50L), 
		DIGITAL_SIGNATURE(0x05054b50L), 
		ARCEXTDATREC(0x08064b50L), 
		/**
		 * Has the same value as EXTRA_DATA_RECORD.
		 */
		SPLIT_ZIP(0x08074b50L), 
		ZIP64_END_CENTRAL_DIRECTORY_LOCATOR(0x07064b50L), 
		ZIP64_END_CENTRAL_DIRECTORY_RECORD(0x06064b50L), 
		ZIP64_EXTRA_FIELD_SIGNATURE(0x0001L)
		, AES_EXTRA_DATA_RECORD(0x9901L);

		private long value;

		Signature(long v)
		{
			this.value = v;
		}

		/**
		 * All values fit in 32 bits, so the cast keeps them exact for comparison with the
		 * little-endian int read from the file.
		 */
		public int toInt()
		{
			return (int)value;
		}
	}

	private final int localHeaderSize = 30; // bytes
	private final int centralHeaderSize = 46; // bytes
	private final int endRecordSize = 22; // bytes
	private RandomAccessFile file = null;
	private long centralDirOffset = -1;
	private HashMap<String, LocalEntry> localEntries = new HashMap<>();

	private HashMap<String, CentralEntry> centralEntries = new HashMap<>();
	private EndRecord endRecord = new EndRecord();
	private boolean hasCentralDir = false;
	private boolean valid = false;
	private boolean truncated = false;

	/**
	 * mode is a RandomAccessFile mode, and edits need "rw". The result of readArchive is not kept,
	 * and isValid reports only the structure check.
	 */
	ZipArchive(String filepath, String mode) throws IOException
	{
		file = new RandomAccessFile(filepath, mode);
		readArchive();
	}

	/** Fill holes from removed entries */
	public int compact()
	{
		// Blanks and drops every local entry that the central directory does not reference.
		// Returns how many local entries remain, or 0 if either table is missing.
		if (centralEntries == null || localEntries == null)
			return 0;
		
		// Rebuild the local entries
		HashMap<String, LocalEntry> local = new HashMap<>();

		for (Map.Entry<String, LocalEntry> entry : localEntries.entrySet())
		{
			LocalEntry old = entry.getValue();

			if (centralEntries.containsKey(entry.getKey()))
			{
				// The local entry is referenced by the central directory.
				// Don't disturb.
				local.put(entry.getKey(), old);
				continue;
			}

			blankEntry(old);
		}

		// Update the local table
		localEntries = local;

		// Return size of local entry table
		return localEntries.size();
	}

	/**
	 * Scans records from the start of the file and rebuilds all state. Returns 1 at end of file, 0
	 * without an open file, -1 on an I/O error, -2 when a record is cut short and -3 on an unknown
	 * signature. Entries are keyed by name, so a repeated name keeps only the last one.
	 */
	int readArchive()
	{
		int i;
		int signature;
		long n;
		localEntries = new HashMap<>();
		centralEntries = new HashMap<>();
		endRecord = new EndRecord();
		centralDirOffset = -1;
		hasCentralDir = false;
		valid = true;
		truncated = false;
		LocalEntry le;
		CentralEntry ce;
		EndRecord e;

		if (file == null) return 0;
		
		byte[] buffer;
		ByteBuffer buf;
		int rc = 0;
		try
		{
			file.seek(0);
			buffer = new byte[100];
			buf = ByteBuffer.wrap(buffer);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			
			while(true)
			{
				n = file.getFilePointer();

				// scan in signature
				for (i = 0; i < 4;)
				{
					rc = file.read(buffer, i, 4 - i);
					if (rc <= 0) break;
					i += rc;
				}
				// Only end of file ends the scan normally. A trailing fragment shorter than 4
				// bytes is also treated as the end.
				if (rc < 0)
				{
					// end of file
					return 1;
				}
				((Buffer) buf).position(0);
				// The signature fills bytes 0-3. The getShort and getInt calls that follow
				// continue from position 4, matching the bytes read next into the same buffer.
				signature = buf.getInt();
				if (signature == Signature.LOCAL_FILE_HEADER.toInt())
				{
					// A local header after any directory record means entries and directory are
					// interleaved. truncate then refuses to cut the file.
					if (hasCentralDir)
						// local entry not in [all] local entries ... invalid structure
					{
						valid = false;
					}
					for (i = 4; i < localHeaderSize;)
					{
						rc = file.read(buffer, i, localHeaderSize - i);
						if (rc <= 0) break;
						i += rc;
					}
					if (rc < 0)
					{
						return -2;
					}
					le = new LocalEntry();
					// save important meta-data
					le.position = n;
					le.signature = signature;
					le.versionNeeded = buf.getShort();
					le.flags = buf.getShort();
					le.compression = buf.getShort();
					le.modTime = buf.getShort();
					le.modDate = buf.getShort();
					le.crc = buf.getInt();
					le.compressedSize = buf.getInt();
					le.uncompressedSize = buf.getInt();
					le.nameLength = buf.getShort();
					le.extraLength = buf.getShort();
					
					if (le.nameLength > 0)
					{
						// name
						byte[] temp = new byte[le.nameLength];

						i = file.read(temp);
						if (i != temp.length)
						{
							return -2;
						}

						// Decoded with the platform default charset, the same one addEntry and
						// writeCentralRecord use to encode names.
						le.name = new String(temp);
					}
					if (le.extraLength > 0)
					{
						le.extra = new byte[le.extraLength];
						i = file.read(le.extra);
						if (i != le.extra.length)
						{
							return -2;
						}
					}

					// Skip over the data
					if (le.compressedSize > 0)
					{
						file.skipBytes(le.compressedSize);
					}

					// Save entry
					localEntries.put(le.name, le);
				} else if (signature == Signature.EXTRA_DATA_RECORD.toInt() && !hasCentralDir)
				{
					// a data descriptor after an entry's data, still among the local entries
					file.skipBytes(12);
				} else
				{
					hasCentralDir = true;

					// capture the first instance of an extended region
					if (centralDirOffset < 0)
					{
						// The first record past the local entries and their data descriptors marks
						// where the directory region begins. truncate and seekEnd rely on this
						// offset, so later records must not move it.
						centralDirOffset = n;
					}
					if ((signature == Signature.CENTRAL_DIRECTORY.toInt()))
					{
						for (i = 4; i < centralHeaderSize;)

						{
							rc = file.read(buffer, i, centralHeaderSize - i);
							if (rc <= 0) break;
							i += rc;
						}
						if (rc < 0)
						{
							return -2;
						}
						ce = new CentralEntry();
						// save important meta-data
						ce.position = n;
						ce.signature = signature;
						ce.versionMadeBy = buf.getShort();
						ce.versionNeeded = buf.getShort();
						ce.flags = buf.getShort();
						ce.compression = buf.getShort();
						ce.modTime = buf.getShort();
						ce.modDate = buf.getShort();
						ce.crc = buf.getInt();
						ce.compressedSize = buf.getInt();
						ce.uncompressedSize = buf.getInt();
						ce.nameLength = buf.getShort();
						ce.extraLength = buf.getShort();
						ce.commentLength = buf.getShort();
						ce.diskNumber = buf.getShort();
						ce.internalAttributes = buf.getShort();
						ce.externalAttributes = buf.getInt();
						ce.localHeaderOffset = buf.getInt();
						
						if (ce.nameLength > 0)
						{
							// name
							byte[] temp = new byte[ce.nameLength];

							i = file.read(temp);
							if (i != temp.length)
							{
								return -2;
							}

							ce.name = new String(temp);
						}
						if (ce.extraLength > 0)
						{
							ce.extra = new byte[ce.extraLength];
							i = file.read(ce.extra);
							if (i != ce.extra.length)
							{
								return -2;
							}
						}
						if (ce.commentLength > 0)
						{
							ce.comment = new byte[ce.commentLength];
							i = file.read(ce.comment);
							if (i != ce.comment.length)
							{
								return -2;
							}
						}

						// Save entry
						centralEntries.put(ce.name, ce);
					}
					else if((signature == Signature.END_OF_CENTRAL_DIRECTORY.toInt()))
					{
						for (i = 4; i < endRecordSize;)
						{
							rc = file.read(buffer, i, endRecordSize - i);
							if (rc <= 0) break;
							i += rc;
						}
						if (rc < 0)
						{
							return -2;
						}
						
						e = endRecord;
						e.position = n;
						e.signature = signature;
						e.diskNumber = buf.getShort();
						e.centralDirDisk = buf.getShort();
						e.diskEntries = buf.getShort();
						e.totalEntries = buf.getShort();
						e.directorySize = buf.getInt();
						e.directoryOffset = buf.getInt();
						e.commentLength = buf.getShort();
						
						if (e.commentLength > 0)
						{
							e.comment = new byte[e.commentLength];
							i = file.read(e.comment);
							if (i != e.comment.length)
							{
								return -2;
							}
						}
					}
					else if(signature == Signature.EXTRA_DATA_RECORD.toInt())
					{
						// skip over extra data record
						file.skipBytes(12);
					} 
					else
					{
						// unrecognized signature
						return -3;
					}
				}
			}
		} catch (Exception ex)
		{
			// read or access error
			return -1;
		}
	}

	public void close()
	{
		if (file != null)
		{
			try
			{
				file.close();
			} catch (IOException e)
			{ 
			}
			// Once the file is closed, readArchive returns 0.
			file = null;
		}
	}

	/** Overwrite the file name of the local entry with underscores */
	private void blankEntry(LocalEntry old)
	{
		// Entries not yet on disk (position -1) or without a name have nothing to blank. Write
		// errors are ignored, so a failed blank leaves the old name in place.
		if (old.position < 0 || old.nameLength <= 0)
			return;
		
		try
		{
			// Skips the 30-byte fixed local header. The file name starts right after it, so only
			// the name bytes are overwritten and the header keeps its length.
			file.seek(old.position + localHeaderSize);
			byte[] temp = new byte[old.nameLength];
			
			for (int i = 0; i < temp.length; i++) temp[i] = '_';
			
			file.write(temp);
		} catch (IOException e)
		{
		}
	}

	/**
	 * Removes the entry from both tables and blanks its local name on disk. The data bytes stay in
	 * the file.
	 */
	public void removeEntry(String path)
	{
		// delete central entry
		centralEntries.remove(path);
		
		// delete local entry
		LocalEntry old = localEntries.get(path);
		
		if (old != null)
		{
			localEntries.remove(path);
			
			// "Erase" the file header (put underlines)
			blankEntry(old);
		}
	}

	public boolean isValid()
	{
		return valid;
	}

	/**
	 * Cuts the file at the start of the directory region, at most once. Returns false for an
	 * invalid archive or a failed setLength. Returns true without cutting when no directory was
	 * found.
	 */
	private boolean truncate()
	{
		long offset;

		// Don't truncate an invalid archive
		if (!isValid())
			return false;

		// Don't truncate twice
		if (!truncated && (offset = centralDirOffset) >= 0)
		{
			try
			{
				file.setLength(offset);
			} catch (IOException e)
			{
				return false;
			}
			truncated = true;
		}
		return true;
	}

	/**
	 * Returns false when no directory offset is known, which makes addEntry and
	 * writeCentralDirectory fail.
	 */
	private boolean seekEnd()
	{
		// Jump to end of archive
		long offset;

		if ((offset = centralDirOffset) >= 0)
		{
			try
			{
				file.seek(offset);
			} catch (IOException e)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	public LocalEntry addEntry(String path, byte[] buffer)
	{
		ByteBuffer buf;
		
		// an existing entry is returned unchanged
		LocalEntry le = localEntries.get(path);
		if (le != null)
		{
			return le;
		}
		
		le = new LocalEntry();
		
		le.signature = Signature.LOCAL_FILE_HEADER.toInt();
		// 0x14 is version 2.0, the minimum for deflate.
		le.versionNeeded = 0x14;
		le.flags = 0x0;
		le.modTime = 0x0;
		le.modDate = 0x0;
		CRC32 crc = new CRC32();
		crc.reset();
		crc.update(buffer);
		le.crc = (int)crc.getValue();
		// nowrap=true produces raw deflate data with no zlib header or checksum, which is the form
		// ZIP method 8 expects.
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(buffer);
		deflater.finish();
		byte[] compressed = new byte[buffer.length * 2];
		int compressedCount = deflater.deflate(compressed);
		deflater.end();
		// If the output did not fit, deflate fills the whole array and returns its full length,
		// which is twice the input, so such data is stored. An empty buffer gives a zero-length
		// array and a count of 0, so it is stored with size 0.
		if (compressedCount >= buffer.length)
		{
			// store uncompressed
			le.compression = ZipEntry.STORED;
			compressed = buffer;
			compressedCount = buffer.length;
		}
		else
		{
			le.compression = ZipEntry.DEFLATED;
		}
		
		le.uncompressedSize = buffer.length;
		le.compressedSize = compressedCount;
		le.name = path;
		byte[] nameBuffer = path.getBytes();
		le.nameLength = (short) nameBuffer.length;
		le.extraLength = 0;
		byte[] headerBuffer = new byte[100];
		buf = ByteBuffer.wrap(headerBuffer);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) buf).position(0);
		buf.putInt(le.signature);
		buf.putShort(le.versionNeeded);
		buf.putShort(le.flags);
		buf.putShort(le.compression);
		buf.putShort(le.modTime);
		buf.putShort(le.modDate);
		buf.putInt(le.crc);
		buf.putInt(le.compressedSize);
		buf.putInt(le.uncompressedSize);
		buf.putShort(le.nameLength);
		buf.putShort(le.extraLength);
		int headerBufferCount = buf.position();
		
		try
		{
			// we need to truncate the metaobjects before adding
			if (!truncate() || !seekEnd())
				return null;
			
			// record position
			le.position = file.getFilePointer();
			
			file.write(headerBuffer, 0, headerBufferCount);
			if (le.nameLength > 0)
				file.write(nameBuffer);
			if (le.compressedSize > 0)
				file.write(compressed, 0, le.compressedSize);
			// The directory region now starts after this entry, so the next addEntry or
			// writeCentralDirectory lands past it.
			centralDirOffset = file.getFilePointer();
			localEntries.put(path, le);
		} catch (IOException e)
		{
			return null;
		}
		
		return le;
	}

	/** Write out the central directory entry to the buffer. 
	 * 
	 * @param buf bytebuffer write to
	 * @param CE central entry parameters
	 * @return encoded file name
	 */
	private byte[] writeCentralRecord(ByteBuffer buf, CentralEntry CE)
	{
		buf.putInt(CE.signature);
		buf.putShort(CE.versionMadeBy);
		buf.putShort(CE.versionNeeded);
		buf.putShort(CE.flags);
		buf.putShort(CE.compression);
		buf.putShort(CE.modTime);
		buf.putShort(CE.modDate);
		buf.putInt(CE.crc);
		buf.putInt(CE.compressedSize);
		buf.putInt(CE.uncompressedSize);
		
		// Name
		byte[] nameBuffer = CE.name.getBytes();
		buf.putShort((short) nameBuffer.length);
		if (CE.extra != null)
		{
			// extra field
			buf.putShort((short) CE.extra.length);
		}
		else
		{
			buf.putShort((short)0);
		}
		if (CE.comment != null)
		{
			// file comment
			buf.putShort((short) CE.comment.length);
		}
		else
		{
			buf.putShort((short)0);
		}
		buf.putShort(CE.diskNumber);
		buf.putShort(CE.internalAttributes);
		buf.putInt(CE.externalAttributes);
		buf.putInt(CE.localHeaderOffset);
		return nameBuffer;
	}
	
	/**
	 * Writes a directory covering every local entry at centralDirOffset, creating central entries
	 * for newly added ones, followed by an end record. Returns false if no directory offset is
	 * known or a write fails.
	 */
	public boolean writeCentralDirectory()
	{
		// write the central directory and end entry[ies]
		if (!seekEnd())
			return false;

		try
		{
			long offset = file.getFilePointer();

			try
			{
				// The whole directory is built in memory first, so a failure while encoding writes
				// nothing to the file.
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[centralHeaderSize];
				// Entries are written in HashMap order, not in file order.
				for (Map.Entry<String,LocalEntry> entry : localEntries.entrySet())
				{
					String path = entry.getKey();
					LocalEntry le = entry.getValue();
					
					CentralEntry CE = centralEntries.get(path);
					if (CE == null)
					{
						// new entry - create new directory entry
						CE = new CentralEntry();
						
						CE.signature = Signature.CENTRAL_DIRECTORY.toInt();
						CE.versionMadeBy = 0x2d;
						CE.versionNeeded = 0x14;
						CE.flags = 0x0;
						CE.compression = le.compression;
						CE.modTime = le.modTime;
						CE.modDate = le.modDate;
						CE.crc = le.crc;
						CE.compressedSize = le.compressedSize;
						CE.uncompressedSize = le.uncompressedSize;
						CE.name = le.name;
						CE.nameLength = le.nameLength;
						CE.extra = le.extra;
						CE.extraLength = le.extraLength;
						CE.commentLength = 0;
						CE.comment = null;
						CE.diskNumber = 0;
						CE.internalAttributes = 0;
						CE.externalAttributes = 0;
						CE.localHeaderOffset = (int)le.position;
						
						centralEntries.put(path, CE);
					}
					
					ByteBuffer buf = ByteBuffer.wrap(buffer);
					buf.order(ByteOrder.LITTLE_ENDIAN);
					((Buffer) buf).position(0);
					byte[] nameBuffer = writeCentralRecord(buf, CE);
					// Each fixed central header must be exactly 46 bytes. Anything else aborts
					// before writing.
					if (buf.position() != buffer.length) return false;
					
					byteStream.write(buffer, 0, buf.position());
					
					if (nameBuffer.length > 0)
					{
						byteStream.write(nameBuffer);
					}
					if (CE.extra != null && CE.extra.length > 0)
					{
						byteStream.write(CE.extra);
					}
					if (CE.comment != null && CE.comment.length > 0)
					{
						byteStream.write(CE.comment);
					}
					
				}
				
				file.write(byteStream.toByteArray());
				
				byte[] endBuffer = new byte[endRecordSize];
				
				// write the end record to the file
				ByteBuffer buf = ByteBuffer.wrap(endBuffer);
				buf.order(ByteOrder.LITTLE_ENDIAN);
				((Buffer) buf).position(0);
				buf.putInt(endRecord.signature);
				buf.putShort(endRecord.diskNumber);
				buf.putShort(endRecord.centralDirDisk);
				
				// number of central entries
				buf.putShort((short)centralEntries.size());
				// number of central entries
				buf.putShort((short)centralEntries.size());
				// size of central directory
				buf.putInt(byteStream.size());
				// offset of central directory
				buf.putInt((int)offset);
				
				if (endRecord.comment != null && (endRecord.comment.length > 0))
				{
					// zip file comment length
					buf.putShort((short)endRecord.comment.length);
				}
				else
				{
					buf.putShort((short)0);
				}
				
				file.write(endBuffer, 0, buf.position());
				
				if (endRecord.comment != null && (endRecord.comment.length > 0))
				{
					file.write(endRecord.comment);
				}
				// Cut off what is left of a longer old directory.
				file.setLength(file.getFilePointer());
			} catch (Exception ex)
			{
				// file write exception
				// truncate any partially written directory
				file.setLength(offset);
				return false;
			}
		} catch (Exception ex1)
		{
			// unable to find end of file
			ex1.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Copies every entry named in the central directory into a new file with recomputed offsets,
	 * then writes a fresh directory and end record. Returns the total bytes written, or -1 if
	 * there are no central entries or an error occurs.
	 */
	public int writeTo(String outPathname)
	{
		// nothing to write without central entries
		if (centralEntries.size() == 0)
			return -1;

		try
		{
			BufferedOutputStream dos = new BufferedOutputStream(new FileOutputStream(outPathname));
			long totalSize = 0;

			try
			{
				long outSize = 0;
				byte[] buffer = new byte[415029];
				ByteBuffer buf = ByteBuffer.wrap(buffer);
				buf.order(ByteOrder.LITTLE_ENDIAN);
				List<CentralEntry> centrals = new ArrayList<>();

				CentralEntry centralEntry;

				// copy the local files to the stream
				for (Map.Entry<String, CentralEntry> entry : centralEntries.entrySet())

				{
					// clone the central entry
					centralEntry = entry.getValue();
					// Works on a copy so that the offsets rewritten for the output leave this
					// archive's central entries unchanged.
					CentralEntry ce = centralEntry.copy();
					
					// get the local entry offset
					long offset = centralEntry.localHeaderOffset;
					int bufsize = localHeaderSize;
					file.seek(offset);
					file.read(buffer, 0, bufsize);
					
					// set the local header offset in the output
					ce.localHeaderOffset = (int)outSize;
					
					// keep track of the central entry (to write them at the end)
					centrals.add(ce);
					
					// copy the bytes to the output stream
					dos.write(buffer, 0, bufsize);
					outSize += bufsize;

					// get the local entry metadata sizes
					((Buffer) buf).position(18);
					int compressedSize = buf.getInt();
					buf.getInt(); // uncompressed size
					short nameLength = buf.getShort();
					short extraLength = buf.getShort();

					// copy the contents of the local entry section to the stream
					if (nameLength > 0)
					{
						file.read(buffer, 0, nameLength);
						dos.write(buffer, 0, nameLength);
						outSize += nameLength;
					}
					if (extraLength > 0)
					{
						file.read(buffer, 0, extraLength);
						dos.write(buffer, 0, extraLength);
						outSize += extraLength;
					}
					if (compressedSize > 0)
					{
						// copy the file contents
						byte[] b = new byte[compressedSize];
						file.read(b, 0, compressedSize);
						dos.write(b, 0, compressedSize);
						outSize += compressedSize;
					}
				}
				// copy the central directory entries to the stream
				long offset = outSize;
				for (CentralEntry CE : centrals)
				{
					// write the central directory
					buf = ByteBuffer.wrap(buffer);
					buf.order(ByteOrder.LITTLE_ENDIAN);
					((Buffer) buf).position(0);
					byte[] nameBuffer = writeCentralRecord(buf, CE);
					
					// record offset of each central directory entry
					CE.position = outSize;
					
					// write the central entry
					dos.write(buffer, 0, centralHeaderSize);
					outSize += centralHeaderSize;
					
					// string
					if (nameBuffer.length > 0)
					{
						dos.write(nameBuffer);
						outSize += nameBuffer.length;
					}
					// extra field
					if (CE.extra != null && CE.extra.length > 0)
					{
						dos.write(CE.extra);
						outSize += CE.extra.length;
					}
					// comment
					if (CE.comment != null && CE.comment.length > 0)
					{
						dos.write(CE.comment);
						outSize += CE.comment.length;
					}
				}
				byte[] endBuffer = new byte[endRecordSize];
				
				// write the end record to the file
				buf = ByteBuffer.wrap(endBuffer);
				buf.order(ByteOrder.LITTLE_ENDIAN);
				((Buffer) buf).position(0);
				buf.putInt(endRecord.signature);
				buf.putShort(endRecord.diskNumber);
				buf.putShort(endRecord.centralDirDisk);
				buf.putShort((short)centrals.size()); // number of entries
				buf.putShort((short)centrals.size()); // number of entries
				buf.putInt((int)(outSize - offset)); // size of central directory
				buf.putInt((int)offset); // offset of central directory
				
				if (endRecord.comment != null && (endRecord.comment.length > 0))
				{
					buf.putShort((short)endRecord.comment.length); // length of comment
				}
				else
				{
					buf.putShort((short)0); // length of comment
				}
				
				dos.write(endBuffer, 0, buf.position());
				outSize += buf.position();
				
				if ((endRecord.comment != null) && (endRecord.comment.length > 0))
				{
					dos.write(endRecord.comment);
					outSize += endRecord.comment.length;
				}
				
				totalSize = outSize;
			} 
			finally
			{
				dos.flush();
				dos.close();
			}
			return (int) totalSize;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
	}
}
