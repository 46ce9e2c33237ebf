/*
 * Mutable holder for five DUKPT key settings, exposed both as public fields and through matching
 * getters and setters, storing values unchecked.
 */
package com.zenrebex.pos.library.inter;

public class DUKPTConfig {
	public int keyIndex;
	public String iv;
	public int mode;
	public int keyOffset;

	public int keyType;

	/**
	 * keyType is the second argument, unlike the field order, so callers passing these ints
	 * positionally must follow this parameter order.
	 */
	public DUKPTConfig(int keyIndex, int keyType, String iv, int mode, int keyOffset) {
		this.keyIndex = keyIndex;
		this.keyType = keyType;
		this.iv = iv;
		this.mode = mode;
		this.keyOffset = keyOffset;
	}

	public String getIv() {
		return iv;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public int getKeyOffset() {
		return keyOffset;
	}

	public int getKeyType() {
		return keyType;
	}

	public int getMode() {
		return mode;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}

	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public void setKeyOffset(int keyOffset) {
		this.keyOffset = keyOffset;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}


}
