/*
 * Wraps one UDP socket, bound to the port from ConfigReader, that receives text from a peer and
 * sends text back. readMsg records each sender's address and port unless bindAddr(true) has frozen
 * them. sendMsg transmits only once such an address is known, so a reply needs an earlier
 * successful read. unBindConnection closes the socket and initConnection can open a new one.
 */
package com.norbelia.ime;

import android.content.Context;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

public class Connection {

	private SocketAddress clientSocketAddress = null;
	private boolean bindFlag = false;
	private String ipStr;
	private int port = 0;
	private DatagramSocket serverSocket;
	private DatagramPacket recvPacket;
	private DatagramPacket sendPacket;
	private Context context;

	public byte[] buf_recv = new byte[Command.MAX_BUFFER_LENGTH];
	public byte[] sendBuffer = new byte[Command.MAX_BUFFER_LENGTH];

	public Connection(Context mContext) {
		this.context = mContext;

		initConnection();

	}

	public void initConnection() {
		LogUtils.error(">>>", "  initConnection");
		try {

			// Repeated calls keep the open socket; if creation fails, serverSocket stays null and
			// later reads return null.
			if (serverSocket == null) {
				LogUtils.error(">>>", "  initConnection  serverSocket is null ");
				
				ConfigReader configReader = new ConfigReader();
				Log.e("Connection", "------->getInputMethodPort==" + configReader.getInputMethodPort());
				serverSocket = new DatagramSocket(configReader.getInputMethodPort());
				serverSocket.setBroadcast(false);
				recvPacket = new DatagramPacket(buf_recv, buf_recv.length);
			}

		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public void sendMsg(String msg) {
		String newMsg = DataProcess.replaceAllClipEnter(msg);
		try {
			// Sends are dropped silently until readMsg has recorded a peer.
			if (ipStr != null && port != 0) {
				sendPacket = new DatagramPacket(newMsg.getBytes("UTF-8"), newMsg.getBytes("UTF-8").length,
						InetAddress.getByName(ipStr), port);
				serverSocket.send(sendPacket);
			}
		} catch (Exception e) {
			LogUtils.error(">>>>", "send Message failed ");
		}

	}
	
	public void sendDataEnd(String content) {
		sendMsg(DataProcess.wrapDataEnd(content));
	}
	
	public void sendDataCnt(String content) {
		sendMsg(DataProcess.wrapDataCnt(content));
	}
	
	// Sends the content in chunks of MAX_SIZE characters; the last chunk is marked as the end.
	public void send(String content) {

		int MAX_SIZE = Command.PACK_LEN;
		int start = 0;
		int end = MAX_SIZE;

		int length = content.length();
		if (length >= MAX_SIZE) {
			// With chunk size 4 and 10 characters, [0,4) and [4,8) go as continuation chunks, end
			// becomes 12, and [8,10) goes as the end chunk; with exactly 8 characters the end
			// chunk is empty.
			while (end <= length) {
				sendDataCnt(content.substring(start, end));
				start = end;
				end = end + MAX_SIZE;
			}

			if (end > length) {
				sendDataEnd(content.substring(start, length));
			}

		} else {
			sendDataEnd(content);
		}

	}
  
	public String readMsg() {
		String str = null;
		try {
			serverSocket.receive(recvPacket);

			if (clientSocketAddress == null) {
				clientSocketAddress = recvPacket.getSocketAddress();
			}
			// While bound, replies keep going to the earlier peer whoever sends next.
			if (!bindFlag) {
				ipStr = recvPacket.getAddress().getHostAddress();
				port = recvPacket.getPort();
			}

			// Decodes only the received bytes, using the platform default charset.
			str = new String(recvPacket.getData(), 0, recvPacket.getLength());

		} catch (Exception e) {
			LogUtils.error(">>>>", "read Message failed ");
		}
		return str;

	}

	public void bindAddr(boolean bindStatus) {
		this.bindFlag = bindStatus;
	}

	public void unBindConnection() {
		LogUtils.error(">>>>>", "unBindConnection");
		if (serverSocket != null) {
			serverSocket.close();
			// Nulling lets initConnection create a fresh socket.
			serverSocket = null;
		}
	}

}
