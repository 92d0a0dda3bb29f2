/*
 * Turns a parsed DASH manifest into a flat list of audio and video tracks, each paired with its
 * base URL. parseManifest checks the manifest type and takes only the first period. It then needs
 * one audio adaptation set and one video adaptation set, each with at least one representation.
 * addTracks walks each set's representations, builds a Track through createTrack and appends the
 * matching base URL. Audio entries always come before video entries, and any failed check returns
 * the shared DashOptions.EMPTY instance.
 */
package com.ralronia.aegis.offline.db;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.DebugLog;

import java.util.ArrayList;
import java.util.List;

public final class DashOptionsParser {

	/**
	 * Handles only one period and no inner periods.
	 * @param manifestObj parsed manifest of type {@link com.google.android.exoplayer2.source.dash.manifest.DashManifest}
	 * @return {@link DashOptions}, or {@link DashOptions#EMPTY} if no usable options were found. The track ids
	 * in DashOptions are built with {@link DebugLog#makeTrackId(int, int, int)}
	 * @throws IllegalArgumentException if manifestObj is not of right type
	 */
	public DashOptions parseManifest(Object manifestObj) throws IllegalArgumentException {
		DashManifest manifest;
		if (manifestObj instanceof DashManifest) {
			manifest = (DashManifest) manifestObj;
		} else {
			throw new IllegalArgumentException();
		}

		if (manifest.getPeriodCount() < 1) {
			return DashOptions.EMPTY;
		}
		Period period = manifest.getPeriod(0);

		int periodId;
		try {
			// A non-numeric period id falls back to 0 with a warning instead of failing, so every
			// track id is then built with period 0.
			periodId = Integer.parseInt(period.id);
		} catch (NumberFormatException e) {
			periodId = 0;
			DebugLog.warn("DashOptExt", Log.getStackTraceString(e));
		}
		// ignore all nested periods in main period entry
		final int audioIndex = period.getAdaptationSetIndex(C.TRACK_TYPE_AUDIO);
		final int videoIndex = period.getAdaptationSetIndex(C.TRACK_TYPE_VIDEO);

		// Both media types are required, so a manifest with only audio or only video yields EMPTY.
		if (videoIndex == C.INDEX_UNSET || audioIndex == C.INDEX_UNSET) {
			return DashOptions.EMPTY;
		}
		final AdaptationSet audioAdaptationSet = period.adaptationSets.get(audioIndex);
		final AdaptationSet videoAdaptationSet = period.adaptationSets.get(videoIndex);

		if (audioAdaptationSet.representations.isEmpty() || videoAdaptationSet.representations.isEmpty()) {
			return DashOptions.EMPTY;
		}

		List<Track> tracks = new ArrayList<>();
		List<String> baseUrls = new ArrayList<>();

		// NumberFormatException from parsing a format id extends IllegalArgumentException, so a
		// non-numeric representation id also lands in this catch. The tracks already gathered are
		// then discarded.
		try {
			addTracks(tracks, baseUrls, audioAdaptationSet, C.TRACK_TYPE_AUDIO, periodId);
			addTracks(tracks, baseUrls, videoAdaptationSet, C.TRACK_TYPE_VIDEO, periodId);
		} catch (IllegalArgumentException e) {
			DebugLog.warn("DashOptExt", Log.getStackTraceString(e));
			return DashOptions.EMPTY;
		}

		// The two arrays stay parallel: index i of each describes the same representation.
		return new DashOptions(tracks.toArray(new Track[tracks.size()]),
				baseUrls.toArray(new String[baseUrls.size()]));
	}

	@SuppressWarnings("WeakerAccess")
	private static void addTracks(List<Track> tracks, List<String> baseUrls, AdaptationSet as,
										 int trackType, int periodId) throws IllegalArgumentException {
		final int adaptationSetId = as.id;
		// Track ids need the adaptation set id, so a set without one aborts the whole parse
		// through the caller's catch.
		if (adaptationSetId == C.INDEX_UNSET) {
			throw new IllegalArgumentException();
		}
		for (int i = 0, len = as.representations.size(); i < len; ++i) {
			Format format = as.representations.get(i).format;
			// The track id combines the period id, the set id and the representation's format id
			// parsed as an int.
			final int trackId = DebugLog.makeTrackId(periodId, adaptationSetId, Integer.parseInt(format.id));
			Track track = createTrack(trackId, DebugLog.toTrackType(trackType), format);
			String baseUrl = as.representations.get(i).baseUrl;

			tracks.add(track);
			baseUrls.add(baseUrl);
		}
	}

	/**
	 * Copies only height, width, bitrate and language from the Format.
	 */
	private static Track createTrack(int id, int type, Format format) {
		return new Track(id, type, format.height, format.width, format.bitrate, format.language);
	}
}
