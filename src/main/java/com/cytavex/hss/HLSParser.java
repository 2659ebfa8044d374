/*
 * Parses an HLS playlist from a byte buffer into public lists of playlists and segments, plus a
 * map of DRM header byte arrays keyed by integer. The constructor stores the manifest URI and its
 * directory path, which are used to resolve relative URIs. parse reads the buffer line by line.
 * EXTINF and STREAM-INF tags set pending state, and the next URI line is then turned into a
 * segment or a variant playlist. MEDIA, KEY and DXDRMINFO tags add entries straight away. Results
 * accumulate across calls, because the lists and the quality counter are never reset.
 */
package com.cytavex.hss;

import android.net.Uri;
import android.text.TextUtils;

import com.cytavex.tools.security.utils.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class HLSParser
{
	private String m_basePath = null;
	
	public HLSParser(String urlPlaylist)
	{
		m_manifestUri = Uri.parse(urlPlaylist);
		m_basePath = m_manifestUri.getPath();
	
		// The check matches anywhere in the path, not only at its end. For example,
		// /a/b/index.m3u8 passes and gives the base path /a/b/.
		if (m_basePath.indexOf(".m3u8") < 0)
			throw new IllegalArgumentException("Manifest must have a .m3u8 in URL");
		// The trailing slash is kept so that relative names can be appended directly.
		m_basePath = m_basePath.substring(0, m_basePath.lastIndexOf('/') + 1); //remove manifest file name
	}
	
	public boolean parse(final byte[] buffer)
	{
		// Stays false if reading throws. Entries added before the exception remain in the public
		// fields.
		boolean bRet = false;
		InputStream inputStream = null;
		Reader streamReader = null;
		BufferedReader reader = null;
		
		try
		{
			inputStream = new ByteArrayInputStream(buffer); 
			streamReader = new InputStreamReader(inputStream, "UTF-8");
			reader = new BufferedReader(streamReader);
						
			while (true)
			{
				final String line = reader.readLine();
				if (line == null) break;
				// Blank lines are skipped without clearing the pending segment or playlist flags.
				if (TextUtils.isEmpty(line)) continue;

				//parse tags m3u8
				if (line.startsWith("#EXT"))
				{
					if (line.startsWith("#EXT-X-DXDRMINFO:"))
					{
						HashMap<String, String> attrs = new HashMap<String, String>();
						// The HEADER value is base64 decoded and appended to the list under key 2,
						// which is created on first use.
						if (parseAttributes(line, attrs) && attrs.get("HEADER") != null)
						{
							byte[] drm_data = Base64.decode(attrs.get("HEADER"));
							
							ArrayList<byte[]> prHeaders = drm_headers.get(2);
							if (prHeaders == null)
							{
								prHeaders = new ArrayList<byte[]>();
								drm_headers.put(2, prHeaders);
							}
							
							prHeaders.add(drm_data);
						}
					}
					else if (line.startsWith("#EXT-X-KEY:"))
					{
						HashMap<String, String> attrs = new HashMap<String, String>();
						if (parseAttributes(line, attrs))
						{
							final String keyFormat = attrs.get("KEYFORMAT");
							// The upper-cased KEYFORMAT is compared with an upper-case marker, so
							// the match ignores case.
							if (keyFormat != null && keyFormat.toUpperCase().contains("99D4007A-0283-4A8A-95F0-0578006354F0"))
							{
								final String strKey = attrs.get("URI");
								
								// The base64 payload runs from DRM-INFO= to the end of the URI
								// value. It decodes to UTF-16 text, and the text between the start
								// marker and the closing marker is then base64 decoded.
								int index_key = strKey.indexOf("DRM-INFO=");
								if (index_key >= 0)
								{
									byte[] drm_data = Base64.decode(strKey.substring(index_key + "DRM-INFO=".length()));
									String data = new String(drm_data, "UTF-16");
									final String psshstart = "<Protection><ProtectionHeader SystemID=\"9a04f079-9840-4286-ab92-e65be0885f95\">";
									final String psshend = "</Protection>";
									
									int start = data.indexOf(psshstart);
									int end = data.indexOf(psshend);
									if (start >= 0 && end >= 0)
									{
										byte[] array = Base64.decode(data.substring(start + psshstart.length(), end).getBytes("UTF-8"));
										ArrayList<byte[]> prHeaders = drm_headers.get(2);
										if (prHeaders == null)
										{
											prHeaders = new ArrayList<byte[]>();
											drm_headers.put(2, prHeaders);
										}
										
										prHeaders.add(array);
									}
								}
							}
							else if (attrs.get("URI") != null)
							{
								// Key tags with any other KEYFORMAT and a URI store their key
								// URI bytes under key 3.
								ArrayList<byte[]> keyed_cpe_headers = drm_headers.get(3);
								if (keyed_cpe_headers == null)
								{
									keyed_cpe_headers = new ArrayList<byte[]>();
									drm_headers.put(3, keyed_cpe_headers);
								}
								
								String uri = attrs.get("URI");
								// Relative key URIs get only the base path as a prefix, without
								// the scheme and host that playlist URIs receive.
								if (!uri.startsWith("http"))
									uri = m_basePath + uri; //if relative, append basepath of manifest
								
								// getBytes() encodes with the platform default charset.
								keyed_cpe_headers.add(uri.getBytes());
							}
						}
					}
					else if (line.startsWith("#EXTINF:"))
					{
						// The next URI line becomes a media segment.
						m_waitingSegment = true;
					}
					else if (line.startsWith("#EXT-X-STREAM-INF:"))
					{
						m_waitingPlaylist = true;
						// Reset so that a variant without BANDWIDTH or RESOLUTION does not inherit
						// the previous variant's values.
						m_bitrate = 0;
						m_width = 0;
						m_height = 0;
						
						HashMap<String, String> attrs = new HashMap<String, String>();
						if (parseAttributes(line, attrs))
						{
							String temp = attrs.get("BANDWIDTH");
							if (temp != null)
							{
								try {
									m_bitrate = Long.parseLong(temp);
								}
								catch (NumberFormatException e) {
									m_bitrate = 0;
								}
							}

							temp = attrs.get("RESOLUTION");
							if (temp != null)
							{
								// For example, 1280x720 gives width 1280 and height 720. If
								// parsing fails, whichever of the two was not yet parsed stays 0.
								String[] sizes = temp.split("x");
								try {
									m_width = Integer.parseInt(sizes[0]);
									m_height = Integer.parseInt(sizes[1]);
								} catch (Exception e) {
								}
							}
						}
					}
					else if (line.startsWith("#EXT-X-MEDIA:"))
					{
						HashMap<String, String> attrs = new HashMap<String, String>();
						if (parseAttributes(line, attrs))
						{
							String temp = attrs.get("URI");
							if (temp != null)
							{
								// Rendition playlists are added at once with index -1 and download
								// set. They share the quality-index counter with variant
								// playlists.
								HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
								playlist.download = true;
								playlist.index = -1;
								playlist.qualityIndex = m_nextQualityIndex;
								playlist.globalIndex = m_nextQualityIndex;
								playlist.type = attrs.get("TYPE");
								
								if (!temp.startsWith("http"))
									temp = m_manifestUri.getScheme() + "://" + m_manifestUri.getEncodedAuthority() + m_basePath + temp; //if relative, append basepath of manifest

								playlist.url = temp;
									
								playlists.add(playlist);
								m_nextQualityIndex++;
							}
						}
					}
				}
				else
				{
					// If both flags were set, the line becomes a segment only.
					if (m_waitingSegment)
					{
						String url;
						if (!line.startsWith("http"))
							url = m_basePath + line; //if relative, append basepath of manifest
						else
							url = line;
						
						// The segment's current list position is passed as its index, so indexes
						// run 0, 1, 2 and so on across all calls.
						final HSSDownloadSegment seg = new HSSDownloadSegment(url, segments.size());
						// originalUri keeps the line exactly as written, before the base path is
						// added.
						seg.originalUri = line;
						segments.add(seg);
					}
					else if (m_waitingPlaylist)
					{
						String pl_url = line;
						if (!pl_url.startsWith("http"))
							pl_url = m_manifestUri.getScheme() + "://" + m_manifestUri.getEncodedAuthority() + m_basePath + line; //if relative, append basepath of manifest
						
						HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
						// The index is the list position, which also counts rendition playlists
						// already added.
						playlist.index = playlists.size();
						playlist.url = pl_url;
						playlist.type = "video"; //TODO: determine playlist type?
						playlist.bitrate = m_bitrate;
						playlist.width = m_width;
						playlist.height = m_height;
						playlist.qualityIndex = m_nextQualityIndex;
						playlist.globalIndex = m_nextQualityIndex;
						
						playlists.add(playlist);
						m_nextQualityIndex++;
					}
					
					// any URI line ends both the pending segment and the pending playlist
					m_waitingSegment = false;
					m_waitingPlaylist = false;
				}
			}
			
			bRet = true;
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try {if (reader != null) reader.close();} catch (Throwable t) {;}
			try {if (streamReader != null) streamReader.close();} catch (Throwable t) {;}
			try {if (inputStream != null) inputStream.close();} catch (Throwable t) {;}
		}
		
		return bRet;
	}
	
	private static boolean parseAttributes(String line, HashMap<String, String> outAttrs)
	{
		// With no colon, indexOf returns -1, so delim is 0 and the method returns false.
		int delim = line.indexOf(":") + 1;
		if (delim <= 0)
			return false;
		String data = line.substring(delim).trim();
		
		String params[] = data.split(",");
		for (String param : params)
		{
			int equal = param.indexOf("=");
			if (equal > 0)
			{
				String val = param.substring(equal + 1);
				// A quoted value loses its first and last characters and is then URL-decoded. Plus
				// signs are escaped first so they stay literal and do not turn into spaces.
				if (val.startsWith("\""))
					val = URLDecoder.decode(val.substring(1, val.length() - 1).replace("+", "%2B"));
				
				// If an attribute name repeats, the last value is kept.
				outAttrs.put(param.substring(0, equal), val);
			}
		}
		
		return true;
	}
	
	private boolean m_waitingSegment = false;
	private boolean m_waitingPlaylist = false;
	
	private long m_bitrate = 0;
	private int m_width = 0;
	private int m_height = 0;
	
	private Uri m_manifestUri = null;
	/**
	 * Starts at 1. Each added playlist takes the current value and then advances it.
	 */
	private int m_nextQualityIndex = 1;
	
	public ArrayList<HSSDownloadPlaylist> playlists = new ArrayList<HSSDownloadPlaylist>(); 
	public ArrayList<HSSDownloadSegment> segments = new ArrayList<HSSDownloadSegment>();
	public HashMap<Integer, ArrayList<byte[]>> drm_headers = new HashMap<Integer, ArrayList<byte[]>>();
}
