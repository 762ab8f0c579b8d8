package ru.solranor.apktoom.util;

/**
 * Buffer size for file copies, file signatures (magic numbers) and fixed strings and lists the
 * app shares.
 */
public class Constants {

	public static final String DATA_APP_PATH = "/data/app/";
	public static final String DATA_APP_DIR = DATA_APP_PATH;

	// dex: "dex\n", and the full 8-byte magic of each version in AppUtils.DEX_VERSIONS
	public static final byte[] DEX_MAGIC = {0x64, 0x65, 0x78, 0x0a};
	public static final byte[] DEX_035_MAGIC = {0x64, 0x65, 0x78, 0x0a, 0x30, 0x33, 0x35, 0x00};
	public static final byte[] DEX_037_MAGIC = {0x64, 0x65, 0x78, 0x0a, 0x30, 0x33, 0x37, 0x00};
	public static final byte[] DEX_038_MAGIC = {0x64, 0x65, 0x78, 0x0a, 0x30, 0x33, 0x38, 0x00};
	public static final byte[] DEX_039_MAGIC = {0x64, 0x65, 0x78, 0x0a, 0x30, 0x33, 0x39, 0x00};

	// zip: local file header, empty archive, spanned archive
	public static final byte[] ARCHIVE_SIGNATURE = {0x50, 0x4b, 0x03, 0x04};
	public static final byte[] ARCHIVE_SIGNATURE_EMPTY = {0x50, 0x4b, 0x05, 0x06};
	public static final byte[] ARCHIVE_SIGNATURE_SPANNED = {0x50, 0x4b, 0x07, 0x08};

	// Images: PNG, GIF, WebP (RIFF) and the three common JPEG starts (JFIF, Exif, raw)
	public static final byte[] PNG_MAGIC = {(byte) 0x89, 0x50, 0x4e, 0x47};
	public static final byte[] GIF_MAGIC = {0x47, 0x49, 0x46, 0x38};
	public static final byte[] RIFF_MAGIC = {0x52, 0x49, 0x46, 0x46};
	public static final byte[] JPEG_JFIF_MAGIC = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0};
	public static final byte[] JPEG_EXIF_MAGIC = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1};
	public static final byte[] JPEG_RAW_MAGIC = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xdb};

	// Compiled (binary) XML: chunk type 0x0003 with an 8-byte header
	public static final byte[] BINARY_XML_MAGIC = {0x03, 0x00, 0x08, 0x00};
	public static final byte[] binaryXmlHeader = BINARY_XML_MAGIC;

	// Stand-in: the original signing certificate is not part of this source. An empty array
	// matches no installed certificate, so AppUtils.getAppSignature never reports the original.
	public static final byte[] SIGNATURE = {};

	/**
	 * Default optimization rules (a JSON array of globs): entries kept uncompressed, the types
	 * that aapt stores without compression, and resources.arsc.
	 */
	public static final String DEFAULT_OPTIMIZATION_RULES = "[\"resources.arsc\",\"*.png\",\"*.jpg\",\"*.jpeg\","
		+ "\"*.gif\",\"*.wav\",\"*.mp2\",\"*.mp3\",\"*.ogg\",\"*.aac\",\"*.mpg\",\"*.mpeg\",\"*.mid\",\"*.midi\","
		+ "\"*.smf\",\"*.jet\",\"*.rtttl\",\"*.imy\",\"*.xmf\",\"*.mp4\",\"*.m4a\",\"*.m4v\",\"*.3gp\",\"*.3gpp\","
		+ "\"*.3g2\",\"*.3gpp2\",\"*.amr\",\"*.awb\",\"*.wma\",\"*.wmv\",\"*.webm\",\"*.mkv\"]";
	public static final String DEFAULT_RULES = DEFAULT_OPTIMIZATION_RULES;

	// Default symbols of the editor's quick panel
	public static final String[] DEFAULT_SYMBOLS = {
		"{", "}", "(", ")", "[", "]", "<", ">", ";", ":", ",", ".", "\"", "'", "=", "+", "-",
		"*", "/", "\\", "|", "&", "!", "?", "_", "$", "#", "@", "%"
	};
	public static final String[] symbols = DEFAULT_SYMBOLS;

	public static final String CYRILLIC_ALPHABET = "абвгдеёжзийклмнопрстуфхцчшщьыъэюя";
	public static final String LATIN_ALPHABET = "abcdefghijklmnopqrstuvwxyz";

	/**
	 * Size of the copy buffers: the "buffer_size" setting (AppSettings.bufferSize) in KiB, 10 KiB
	 * as in the setting's default until the settings are loaded.
	 */
	public static int getBufferSize() {
		return (AppSettings.bufferSize > 0 ? AppSettings.bufferSize : 10) * 1024;
	}

	public static int bufferSize() {
		return getBufferSize();
	}

}
