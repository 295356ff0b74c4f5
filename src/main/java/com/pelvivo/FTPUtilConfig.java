/*
 * Holds the FTPS settings that FTPUtil.connect reads. The setters return this so calls chain, as
 * EasyCardBlacklist.handle does.
 */
package com.pelvivo;

import java.time.Duration;

import org.apache.commons.net.ProtocolCommandListener;

public class FTPUtilConfig {
	public boolean isImplicit = false;
	public int port = 21;
	public String LOCAL_CHARSET = "UTF-8";
	public String host;
	public String username = null;
	public String password = null;
	public String remoteDirectory = null;
	public boolean passiveMode = true;
	public boolean isAutodetectUTF8 = true;
	public boolean isManualAutodetectUTF8 = false;
	public int connectTimeout = 10000;
	public int defaultTimeout = 10000;
	/**
	 * Defaults to five minutes; setDataTimeout also takes minutes.
	 */
	public Duration dataTimeout = Duration.ofMinutes(5);
	public ProtocolCommandListener protocolCommandListener = null;

	/**
	 * Implicit FTPS uses port 990 instead of 21, and a later setPort overrides it.
	 */
	public FTPUtilConfig(boolean isImplicit) {
		this.isImplicit = isImplicit;
		if (isImplicit)
			port = 990;
	}

	public FTPUtilConfig setPort(int value) {
		port = value;
		return this;
	}

	public FTPUtilConfig setLocalCharset(String value) {
		LOCAL_CHARSET = value;
		return this;
	}

	public FTPUtilConfig setCredentials(String host, String username, String password, boolean passiveMode) {
		this.host = host;
		this.username = username;
		this.password = password;
		this.passiveMode = passiveMode;
		return this;
	}

	public FTPUtilConfig setRemoteDirectory(String value) {
		remoteDirectory = value;
		return this;
	}

	/**
	 * The automatic and manual UTF-8 options are set as opposites: each of these two setters gives
	 * the other flag the reverse value.
	 */
	public FTPUtilConfig setAutodetectUTF8(boolean autodetectUTF8) {
		isAutodetectUTF8 = autodetectUTF8;
		isManualAutodetectUTF8 = !isAutodetectUTF8;
		return this;
	}

	public FTPUtilConfig setManualAutodetectUTF8(boolean manualAutodetectUTF8) {
		isManualAutodetectUTF8 = manualAutodetectUTF8;
		isAutodetectUTF8 = !isManualAutodetectUTF8;
		return this;
	}

	public FTPUtilConfig setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public FTPUtilConfig setDefaultTimeout(int defaultTimeout) {
		this.defaultTimeout = defaultTimeout;
		return this;
	}

	// The value is in minutes
	public FTPUtilConfig setDataTimeout(int dataTimeout) {
		this.dataTimeout = Duration.ofMinutes(dataTimeout);
		return this;
	}

	public FTPUtilConfig setProtocolCommandListener(ProtocolCommandListener protocolCommandListener) {
		this.protocolCommandListener = protocolCommandListener;
		return this;
	}

	/**
	 * Null and empty both mean connect stays in the login directory.
	 */
	public boolean hasRemoteDirectory() {
		return remoteDirectory != null && !remoteDirectory.isEmpty();
	}
}
