package com.elnoto.libraries.jsonobjects;

/**
 * The data that went between this host and a device on one connection.
 */
public class TcpAndUdpStreamData {
	/**
	 * Byte counts from ss bytes_received and bytes_sent, or 0 where ss gave none.
	 */
	private final long dataRecievedbyHost;
	private final long dataSentByHost;

	public TcpAndUdpStreamData(long dataRecievedbyHost, long dataSentByHost) {
		this.dataRecievedbyHost = dataRecievedbyHost;
		this.dataSentByHost = dataSentByHost;
	}

	public long getDataRecievedbyHost() {
		return dataRecievedbyHost;
	}

	public long getDataSentByHost() {
		return dataSentByHost;
	}
}
