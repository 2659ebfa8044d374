/*
 * Plain serializable holder for one registry entry. Its fields are filled through setters and read
 * back after the config is deserialized.
 */
package com.cytavex.tools.security;

import java.io.Serializable;

/**
 * Registry entry of one logical file kept by {@link CryptoManager}: the random names of its two
 * on-disk copies and how many times it was saved (the parity tells which copy is the latest).
 * Stored serialized inside the encrypted config.
 */
class CryptedFile implements Serializable {

	/**
	 * A fixed id keeps stored entries readable across field changes that Java serialization treats
	 * as compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String name = null;
	/**
	 * Starts at 0 for a file that was never saved.
	 */
	private int saveCount = 0;
	private String randomName1 = null;
	private String randomName2 = null;

	public void setName(String name) {
		this.name = name;
	}

	public int getSaveCount() {
		return saveCount;
	}

	public void setSaveCount(int saveCount) {
		this.saveCount = saveCount;
	}

	public String getRandomName1() {
		return randomName1;
	}

	public void setRandomName1(String randomName1) {
		this.randomName1 = randomName1;
	}

	public String getRandomName2() {
		return randomName2;
	}

	public void setRandomName2(String randomName2) {
		this.randomName2 = randomName2;
	}

}
