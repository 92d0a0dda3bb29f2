/*
 * Encrypts a video into external storage and decrypts it back to a temporary file, using the JCE
 * transformation given as algo and a key built from a fixed string's bytes. The key algorithm is
 * the part of algo before the first slash, so AES/ECB/PKCS5Padding yields an AES key. The file
 * field is both input and output: each call reads it, then repoints it at what it wrote, so
 * decrypt after encrypt on one instance reads the new .enc file.
 */
package com.my.onlinevarsity;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class FileEncryptor {

	private String algo;
	private File file;
	private int pos=0;

	public FileEncryptor(String algo, String filePath, int index) {
		this.algo = algo;
		file = new File(filePath);
		pos=index;
	}

	public void encrypt() throws Exception {
		FileInputStream fis = new FileInputStream(file);
		// With index 3 the output is OV/video3.mp4.enc under external storage; the OV folder must
		// already exist or FileOutputStream throws.
		file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/OV/video"+pos+".mp4.enc");
		FileOutputStream fos = new FileOutputStream(file);
		byte[] key = "KEY_HERE".getBytes();
		SecretKeySpec sks = new SecretKeySpec(key, algo.split("/")[0]);
		Cipher cipher = Cipher.getInstance(algo);
		cipher.init(Cipher.ENCRYPT_MODE, sks);
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);

		byte[] b = new byte[1024];
		int i;
		while ((i = fis.read(b)) != -1) {
			cos.write(b, 0, i);
		}

		fis.close();
		cos.flush();
		// Closing the cipher stream finishes the cipher and writes the last padded block.
		cos.close();

	}

	public void decrypt() throws Exception {
		FileInputStream fis = new FileInputStream(file);
		// the plain video stays in the app's own cache (java.io.tmpdir on Android), which other apps can't read
		file = new File(System.getProperty("java.io.tmpdir"), "video.mp4");
		FileOutputStream fos = new FileOutputStream(file);
		byte[] key = "KEY_HERE".getBytes();
		SecretKeySpec sks = new SecretKeySpec(key, algo.split("/")[0]);
		Cipher cipher = Cipher.getInstance(algo);
		cipher.init(Cipher.DECRYPT_MODE, sks);
		CipherInputStream cis = new CipherInputStream(fis, cipher);

		byte[] b = new byte[1024];
		int i;
		while ((i = cis.read(b)) != -1) {
			fos.write(b, 0, i);
		}

		cis.close();
		fos.flush();
		fos.close();

	}

}
