/*
 * SAX handler that turns a streaming manifest into download playlists. A StreamIndex start resets
 * per-stream state; each QualityLevel inside it adds a playlist whose URL template has the base
 * directory and bitrate filled in; each c element appends start times and durations. At the
 * StreamIndex end every playlist of that stream gets one segment per start time, and then all of
 * them join playlists. The ProtectionHeader element supplies systemId and, from its Base64 text,
 * drmHeader. QualityLevel and c elements must follow a StreamIndex start, because the lists they
 * fill are created there.
 */
package com.cytavex.hss;

import android.net.Uri;

import com.cytavex.tools.security.utils.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SSMManifestHandler extends DefaultHandler {

	public String							systemId;
	public ArrayList<HSSDownloadPlaylist> 	playlists = new ArrayList<HSSDownloadPlaylist>();
	public byte[]			 				drmHeader;

	private StringBuilder 					currentBuffer = new StringBuilder();
	private long							nextStartTime = 0;

	private String							streamBase = null;
	private String							streamType = null;
	private String							streamPlaylist = null;
	private ArrayList<Long>							startTimes = null;
	private ArrayList<Long>							durations = null;
	private ArrayList<HSSDownloadPlaylist> 			keeper = null;

	private String	basePath = null;
	private int		streamIndex = 0;
	private int		trackLevel = 0;
	/**
	 * Ticks per second used to turn chunk durations into milliseconds; it carries over between
	 * streams unless one sets a valid TimeScale.
	 */
	private int		trackTimeScale = 10000000;

	private int 	width = 0;
	private int 	height = 0;

	private int		trackIndex = 1;

	public SSMManifestHandler(String manifestUri) {
		super();

		Uri uri = Uri.parse(manifestUri);
		basePath = uri.getPath();

		// Keeps the directory with its trailing slash, for example "/v/a.ism/Manifest" becomes
		// "/v/a.ism/".
		if(basePath.lastIndexOf('/') >= 0) {
			// keep only dir
			basePath = basePath.substring(0, basePath.lastIndexOf('/')+1);
		}
		else {
			throw new AssertionError("Manifest must have a .ism in URL");
		}
	}


	@Override
	public void startElement(String namespaceURI, String localName, String qNname, Attributes atts)
			throws SAXException {
		// Text is collected per element, so ProtectionHeader text must not contain child elements.
		currentBuffer.delete(0, currentBuffer.length());

		if (localName.equalsIgnoreCase("c")) {
			long n = 0;
			long d = 0;
			long start = 0;

			if(atts.getValue("r") != null) {
				n = Long.parseLong(atts.getValue("r"));
			}

			if(atts.getValue("t") != null) {
				start = Long.parseLong(atts.getValue("t"));
			}

			if(atts.getValue("d") != null) {
				d = Long.parseLong(atts.getValue("d"));
			}

			// Runs at least once even when r is absent or 0. A nonzero t resets only the first
			// repetition; t=0 counts as absent. Example: r=3, d=20000000 from 0 gives starts 0,
			// 20000000 and 40000000, and the next start becomes 60000000.
			do {
				if(start != 0) {
					nextStartTime = start;
					start = 0;
				}

				startTimes.add(nextStartTime);
				durations.add(d);

				nextStartTime += d;

				--n;

			} while (n > 0);
		}
		else if(localName.equalsIgnoreCase("StreamIndex")) {
			streamBase = null;
			streamType = null;
			// Spaces become %20, so a "{start time}" placeholder turns into the "{start%20time}"
			// token that endElement replaces.
			streamBase = atts.getValue("Url").replace(" ", "%20");
			streamType = atts.getValue("Type");
			trackLevel = 0;

			String timeScaleString = atts.getValue("TimeScale");
			if(timeScaleString != null) {
				try {
					trackTimeScale = Integer.parseInt(timeScaleString);
				}
				catch(Exception e) {
					// just keep previous value
				}
			}

			streamPlaylist = String.format("%s%s", basePath, streamBase);
			keeper = new ArrayList<HSSDownloadPlaylist>();
			startTimes = new ArrayList<Long>();
			durations = new ArrayList<Long>();
			nextStartTime = 0;

		}
		else if(localName.equalsIgnoreCase("QualityLevel")) {
			String bitrateString = atts.getValue("Bitrate");
			// Fills in the bitrate, leaving the start-time placeholder for the segment pass.
			String playlistUrl = streamPlaylist.replace("{bitrate}", bitrateString);

			HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();

			width = 0;
			height = 0;

			String widthString = atts.getValue("Width");
			if(widthString == null) {
				widthString = atts.getValue("MaxWidth");
			}

			String heightString = atts.getValue("Height");
			if(heightString == null) {
				heightString = atts.getValue("MaxHeight");
			}

			if(widthString != null) {
				try {
					width = Integer.parseInt(widthString);
				}
				catch (Exception e) {
				}
			}

			if(heightString != null) {
				try {
					height = Integer.parseInt(heightString);
				}
				catch(Exception e) {

				}
			}


			if(bitrateString != null) {
				playlist.bitrate = Long.parseLong(bitrateString);
			}

			playlist.url = playlistUrl;
			playlist.originalUrl = streamBase.replace("{bitrate}", bitrateString);
			playlist.index = streamIndex;
			// qualityIndex counts from 0 within the stream; globalIndex counts from 1 across the
			// whole manifest.
			playlist.qualityIndex = (trackLevel++);
			playlist.globalIndex = (trackIndex++);
			playlist.type = streamType;
			playlist.height = height;
			playlist.width = width;

			keeper.add(playlist);
		}
		else if(localName.equalsIgnoreCase("ProtectionHeader")) {
			systemId = atts.getValue("SystemID");
		}
	}

	@Override
	public void characters(char[] buffer, int start, int length) throws SAXException {
		currentBuffer.append(buffer, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (localName.equalsIgnoreCase("StreamIndex")) {
			// Playlists of this stream already hold the pre-increment value, so stream indexes are
			// 0-based.
			++streamIndex;

			if(keeper != null && startTimes != null) {
				for(HSSDownloadPlaylist playlist : keeper) {
					playlist.timescale = trackTimeScale;

					int i = 0;
					for(Long start : startTimes) {
						String url = playlist.url.replace("{start%20time}", String.valueOf(start));

						HSSDownloadSegment segment = new HSSDownloadSegment(url, i++);
						segment.originalUri = playlist.originalUrl.replace("{start%20time}", String.valueOf(start));;

						if(trackTimeScale > 0) {
							// Duration in milliseconds, for example 20000000 * 1000 / 10000000 =
							// 2000; with a timescale of 0 or less it stays unset.
							segment.duration = ((long)durations.get(i-1)) * 1000 / trackTimeScale;
						}

						playlist.addSegment(segment);
					}
				}

				playlists.addAll(keeper);
			}
		}
		else if(localName.equalsIgnoreCase("ProtectionHeader")) {
			try {
				// On a decode failure drmHeader keeps its earlier value.
				drmHeader = Base64.decode(currentBuffer.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
