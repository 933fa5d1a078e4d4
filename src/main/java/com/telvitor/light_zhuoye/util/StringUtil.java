/*
 * Converts between hex strings and byte arrays, reverses byte order, and pads odd-length hex
 * strings.
 */
package com.telvitor.light_zhuoye.util;

public class StringUtil {
	/**
	 * 16进制字符串转字节
	 */
	public static byte[] hexString2Bytes(String hex) {

		// An odd trailing character is dropped: 1A2 gives one byte 0x1A.
		byte[] result = new byte[(hex.length() / 2)];
		byte[] enableBytes = hex.getBytes();

		for (int i = 0; i < hex.length() / 2; i++) {
			result[i] = uniteBytes(enableBytes[i * 2], enableBytes[i * 2 + 1]);

		}
		return result;
	}

	/*
	 * 字节转换为16进制字符串
	 */
	public static String bytes2HexString(byte[] b) {
		String ret = "";
		// Lowercase output, each byte padded to two digits; null or empty input returns null. E.g.
		// {0x0A, 0xFF} gives 0aff.
		if (b != null && b.length > 0) {
			for (int i = 0; i < b.length; i++) {
				String hex = Integer.toHexString(b[i] & 0xFF);
				if (hex.length() < 2) {
					ret += 0;
				}
				ret += hex;
			}
		} else {
			return null;
		}
		return ret;
	}

	/**
	 * Decodes each ASCII hex digit, shifts the first into the high nibble and combines them with
	 * XOR: '1','A' gives 0x10 ^ 0x0A = 0x1A.
	 */
	public static byte uniteBytes(byte src0, byte src1) {
		byte b0 = Byte.decode("0x" + new String(new byte[] { src0 }))
				.byteValue();
		b0 = (byte) (b0 << 4);
		byte b1 = Byte.decode("0x" + new String(new byte[] { src1 }))
				.byteValue();
		return (byte) (b0 ^ b1);
	}

	/**
	 * Reverses byte order: 1234 becomes 3412.
	 */
	public static String hexStringTurnOverByByte(String str) {
		byte[] bs = hexString2Bytes(str);
		byte[] change_bs = new byte[bs.length];

		for (int i = 0; i < bs.length; i++) {
			change_bs[i] = bs[bs.length - i - 1];
		}
		return bytes2HexString(change_bs);
	}
	
	public static String hexStringTurnOverByByte(byte[]  b) {
		byte[] change_bs = new byte[b.length];

		for (int i = 0; i < b.length; i++) {
			change_bs[i] = b[b.length - i - 1];
		}
		return bytes2HexString(change_bs);
	}
	
	public static int byte2int(byte b){
		return b&0xff;
	}
	
	/**
	 * Left-pads an odd-length string to even length for hexString2Bytes, e.g. ABC becomes 0ABC.
	 */
	public static String addZeroString(String str){
		if(str.length() % 2 != 0){
			str = "0" + str;
		}
		return str;
	}
}
