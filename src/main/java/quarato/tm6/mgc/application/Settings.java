/*
 * Holds the user's connection, proxy, date and time-format preferences and stores them as one
 * record in the private RMS store "Settings". The constructor sets defaults through init and then
 * lets load overwrite them from the store, so a missing store or record leaves the defaults in
 * place. Each record starts with three header bytes (major, minor, record ID), followed by int,
 * UTF, int, UTF and boolean fields. save writes the fields in exactly the order load reads them.
 * Setters silently ignore values out of range.
 */
package quarato.tm6.mgc.application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Settings
{
	public static final int CONNECTION_CLASS_BLUETOOTH = 0;
	public static final int CONNECTION_CLASS_NETWORK = 1;
	
	private static final byte VERSION_MAJOR = 1;
	private static final byte VERSION_MINOR = 0;
	/**
	 * load skips any record whose three header bytes do not match these constants.
	 */
	private static final byte RECORD_ID_SETTINGS = 0;
	private static final int DEFAULT_PROXY_PORT = 1080;
	
	private int connection_class_;
	private String network_proxy_address_;
	private int network_proxy_port_;
	private String date_format_;
	private boolean use_24h_time_;
	
	public Settings()
	{
		init(); load();
	}
	
	private void init()
	{
		connection_class_ = CONNECTION_CLASS_NETWORK;
		network_proxy_address_ = null;
		network_proxy_port_ = DEFAULT_PROXY_PORT;
		date_format_ = "d.MM.yyyy";
		use_24h_time_ = true;
	}
	
	public int getConnectionClass()
	{
		return connection_class_;
	}
	
	/**
	 * Any value other than the two constants is ignored and the current class is kept.
	 */
	public synchronized void setConnectionClass(int connection_class)
	{
		switch(connection_class) {
		case CONNECTION_CLASS_BLUETOOTH:
		case CONNECTION_CLASS_NETWORK:
			connection_class_ = connection_class;
			break;
		}
	}
	
	public synchronized String getNetworkProxyAddress()
	{
		return network_proxy_address_;
	}
	
	public synchronized void setNetworkProxyAddress(String addr)
	{
		// Both null and "" are stored as null, so "no proxy" has one form; save writes it as ""
		// and load maps "" back to null.
		if (addr != null && addr.length() != 0){
			network_proxy_address_ = addr;
		}else{
			network_proxy_address_ = null;
		}
	}
	
	public synchronized int getNetworkProxyPort()
	{
		return network_proxy_port_;
	}
	
	public synchronized void setNetworkProxyPort(int port) 
	{
		// Accepts only 1 to 65535; for example, 70000 or 0 leaves the previous port unchanged.
		if (port > 0 && port <= 0xFFFF) {
			network_proxy_port_ = port;
		}
	}
	
	public synchronized String getDateFormat()
	{
		return date_format_;
	}
	
	public synchronized void setDateFormat(String fmt)
	{
		if (fmt != null && fmt.length() > 0) date_format_ = fmt;
	}
	
	public synchronized boolean isTime24h()
	{
		return use_24h_time_;
	}
	
	public synchronized void setTime24h(boolean set)
	{
		use_24h_time_ = set;
	}
	
	public synchronized String getTimeFormat()
	{
		return use_24h_time_ ? "h:mm:ss" : "h:mm:ss AP";
	}
	
	public synchronized String getTimeFormatWithMs(boolean round_ms)
	{
		if (use_24h_time_){
			if (round_ms) return "h:mm:ss.z";
			return "h:mm:ss.zzz";
		}else{
			if (round_ms) return "h:mm:ss.z AP";
			return "h:mm:ss.zzz AP";
		}
	}
	
	public synchronized void load()
	{
		RecordStore storage = null;
		try {
			// createIfNecessary is false, so a store that does not exist throws; the catch below
			// handles it and the fields keep their current values.
			storage = RecordStore.openRecordStore("Settings", false, RecordStore.AUTHMODE_PRIVATE, false);
			RecordEnumeration records = storage.enumerateRecords(null, null, false);
			while (records.hasNextElement()){
				// try to detect settings record
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
				try{
					// The check stops at the first byte that does not match. A record shorter than
					// three bytes throws EOFException and is skipped.
					if (in.readByte() != VERSION_MAJOR || in.readByte() != VERSION_MINOR || in.readByte() != RECORD_ID_SETTINGS) continue;
				}catch(IOException e){
					in.close(); in = null; continue;
				}
				// settings record found; decode data
				try{
					connection_class_ = in.readInt(); 
					network_proxy_address_ = in.readUTF(); if (network_proxy_address_ != null && network_proxy_address_.length() == 0) network_proxy_address_ = null;
					// Clamped to the port range, so a stored 0 becomes 1 and 70000 becomes 65535.
					network_proxy_port_ = Math.max(1, Math.min(0xFFFF, in.readInt()));
					date_format_ = in.readUTF();
					use_24h_time_ = in.readBoolean();
				}catch(IOException e){
					// A record cut short after a valid header resets every field to its default
					// rather than keeping half-read values. The break below still ends the scan.
					init();
				}
				in.close(); in = null;
				break;
			}
			storage.closeRecordStore();
		}catch(java.lang.Exception e){
			try{
				if (storage != null) storage.closeRecordStore();
			}catch(java.lang.Exception e1){
				// ignored
			}
		}
	}
	
	public synchronized void save()
	{
		RecordStore storage = null;
		try {
			// Opened with create enabled, so the first save creates the store.
			storage = RecordStore.openRecordStore("Settings", true, RecordStore.AUTHMODE_PRIVATE, true);
			// Deletes the first record of a fresh enumeration until none remain, so the store ends
			// up holding only the record added below.
			while (storage.getNumRecords() != 0){
				storage.deleteRecord(storage.enumerateRecords(null, null, false).nextRecordId());
			}
			ByteArrayOutputStream outb = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(outb);
			out.writeByte(VERSION_MAJOR); out.writeByte(VERSION_MINOR); out.writeByte(RECORD_ID_SETTINGS);
			// writeUTF needs a non-null string, so a missing proxy is written as "".
			out.writeInt(connection_class_); out.writeUTF(network_proxy_address_ == null ? "" : network_proxy_address_); out.writeInt(network_proxy_port_);
			out.writeUTF(date_format_); out.writeBoolean(use_24h_time_);
			out.close(); out = null;
			byte[] record = outb.toByteArray();
			outb.close(); outb = null;
			storage.addRecord(record, 0, record.length);
			storage.closeRecordStore();
		}catch(java.lang.Exception e){
			try{
				if (storage != null) storage.closeRecordStore();
			}catch(java.lang.Exception e1){
				// ignored
			}
		}
	}
}
