/*
 * load drops the emulation prevention bytes and reads each syntax element, in bitstream order,
 * into plain fields and into nested VUI, HRD and bitstream restriction objects. The caller may
 * then change fields, and write emits the same elements in the same order through BitWriter, adds
 * the RBSP trailing bits and escapes the bytes again. Both sides branch on the same fields
 * (profile, chroma format, picture order count type, cropping, presence flags and null optional
 * objects), so a change to one side must be mirrored in the other, or every later bit is
 * misaligned. Fields hold the raw coded values, minus1/minus4/minus8 included.
 */
package com.cytavex.player;

import com.googlecode.mp4parser.h264.read.CAVLCReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * H.264 sequence parameter set (ITU-T H.264 7.3.2.1.1 and E.1.1): {@link #load} parses a whole SPS
 * NAL unit, without start code, and {@link #write()} encodes it again with the fields as they are
 * then, so that a decoder can be given a patched profile or DPB size.
 */
class SPS {

	/**
	 * The whole first byte, kept as read and written back unchanged.
	 */
	int nal_header;

	/**
	 * Through hasChromaInfo it decides whether the chroma block is coded, so changing it between
	 * load and write adds or drops that block.
	 */
	int profile_idc;
	/** constraint_set0..5 flags and reserved_zero_2bits, as one byte */
	int constraint_flags;
	int level_idc;
	int seq_parameter_set_id;

	/**
	 * Defaults to 1, the value the standard infers when the profile does not code it; in that case
	 * write does not emit it.
	 */
	int chroma_format_idc = 1;
	boolean separate_colour_plane_flag;
	int bit_depth_luma_minus8;
	int bit_depth_chroma_minus8;
	boolean qpprime_y_zero_transform_bypass_flag;
	/**
	 * When true, write needs scaling_list_deltas to be non-null, with one entry per list.
	 */
	boolean seq_scaling_matrix_present_flag;
	/** per scaling list, the delta_scale values as read; null when the list is not present */
	int[][] scaling_list_deltas;

	int log2_max_frame_num_minus4;
	int pic_order_cnt_type;
	int log2_max_pic_order_cnt_lsb_minus4;
	boolean delta_pic_order_always_zero_flag;
	int offset_for_non_ref_pic;
	int offset_for_top_to_bottom_field;
	/**
	 * Its length is the coded cycle count; write needs it non-null when pic_order_cnt_type is 1.
	 */
	int[] offset_for_ref_frame;

	int num_ref_frames;
	boolean gaps_in_frame_num_value_allowed_flag;
	int pic_width_in_mbs_minus1;
	int pic_height_in_map_units_minus1;
	/** 1 when only frames are coded, 0 when fields may be */
	int frame_mbs_only_flag;
	boolean mb_adaptive_frame_field_flag;
	boolean direct_8x8_inference_flag;
	boolean frame_cropping_flag;
	int frame_crop_left_offset;
	int frame_crop_right_offset;
	int frame_crop_top_offset;
	int frame_crop_bottom_offset;

	/** null when the SPS has no VUI */
	VUIParameters vuiParams;

	static class VUIParameters {
		boolean aspect_ratio_info_present_flag;
		/** aspect_ratio_idc; 255 means sar_width:sar_height */
		int aspect_ratio;
		int sar_width;
		int sar_height;
		boolean overscan_info_present_flag;
		boolean overscan_appropriate_flag;
		boolean video_signal_type_present_flag;
		int video_format;
		boolean video_full_range_flag;
		boolean colour_description_present_flag;
		int colour_primaries;
		int transfer_characteristics;
		int matrix_coefficients;
		boolean chroma_loc_info_present_flag;
		int chroma_sample_loc_type_top_field;
		int chroma_sample_loc_type_bottom_field;
		boolean timing_info_present_flag;
		int num_units_in_tick;
		int time_scale;
		boolean fixed_frame_rate_flag;
		HRDParameters nalHRDParams;
		HRDParameters vclHRDParams;
		boolean low_delay_hrd_flag;
		boolean pic_struct_present_flag;
		/** null when bitstream_restriction_flag is 0 */
		BitstreamRestriction bitstreamRestriction;
	}

	/**
	 * The three per-CPB arrays run in parallel; write takes the count from cbr_flag.length and
	 * expects the other two arrays to be as long.
	 */
	static class HRDParameters {
		int bit_rate_scale;
		int cpb_size_scale;
		int[] bit_rate_value_minus1;
		int[] cpb_size_value_minus1;
		boolean[] cbr_flag;
		int initial_cpb_removal_delay_length_minus1;
		int cpb_removal_delay_length_minus1;
		int dpb_output_delay_length_minus1;
		int time_offset_length;
	}

	static class BitstreamRestriction {
		boolean motion_vectors_over_pic_boundaries_flag;
		int max_bytes_per_pic_denom;
		int max_bits_per_mb_denom;
		int log2_max_mv_length_horizontal;
		int log2_max_mv_length_vertical;
		int num_reorder_frames;
		int max_dec_frame_buffering;
	}

	/**
	 * @param buf holds the NAL unit from its header byte on, with emulation prevention bytes
	 */
	void load(byte[] buf, int off, int len) throws IOException {
		// The reader works on an unescaped copy, so buf is left unchanged and the 03 bytes never
		// reach the bit parser.
		CAVLCReader r = new CAVLCReader(new ByteArrayInputStream(unescape(buf, off, len)));

		// Four fixed 8-bit fields come before the first Exp-Golomb field.
		nal_header = r.readByte();
		profile_idc = r.readByte();
		constraint_flags = r.readByte();
		level_idc = r.readByte();
		seq_parameter_set_id = r.readUE();

		if (hasChromaInfo()) {
			chroma_format_idc = r.readUE();
			if (chroma_format_idc == 3) {
				separate_colour_plane_flag = r.readBool();
			}
			bit_depth_luma_minus8 = r.readUE();
			bit_depth_chroma_minus8 = r.readUE();
			qpprime_y_zero_transform_bypass_flag = r.readBool();
			seq_scaling_matrix_present_flag = r.readBool();
			if (seq_scaling_matrix_present_flag) {
				// 8 lists without 4:4:4 and 12 with it; lists 0 to 5 are 4x4 with 16 coefficients,
				// the rest are 8x8 with 64.
				scaling_list_deltas = new int[chroma_format_idc != 3 ? 8 : 12][];
				for (int i = 0; i < scaling_list_deltas.length; i++) {
					// A list whose present flag is 0 stays null, and write turns null back into a
					// 0 flag.
					if (r.readBool()) {
						scaling_list_deltas[i] = readScalingList(r, i < 6 ? 16 : 64);
					}
				}
			}
		}

		log2_max_frame_num_minus4 = r.readUE();
		pic_order_cnt_type = r.readUE();
		if (pic_order_cnt_type == 0) {
			log2_max_pic_order_cnt_lsb_minus4 = r.readUE();
		} else if (pic_order_cnt_type == 1) {
			delta_pic_order_always_zero_flag = r.readBool();
			offset_for_non_ref_pic = r.readSE();
			offset_for_top_to_bottom_field = r.readSE();
			// The count is read first and sizes the array, so write can recover it from the array
			// length.
			offset_for_ref_frame = new int[r.readUE()];
			for (int i = 0; i < offset_for_ref_frame.length; i++) {
				offset_for_ref_frame[i] = r.readSE();
			}
		}

		num_ref_frames = r.readUE();
		gaps_in_frame_num_value_allowed_flag = r.readBool();
		pic_width_in_mbs_minus1 = r.readUE();
		pic_height_in_map_units_minus1 = r.readUE();
		// read1Bit keeps the flag as an int, and write emits it as exactly one bit.
		frame_mbs_only_flag = r.read1Bit();
		if (frame_mbs_only_flag == 0) {
			mb_adaptive_frame_field_flag = r.readBool();
		}
		direct_8x8_inference_flag = r.readBool();
		frame_cropping_flag = r.readBool();
		if (frame_cropping_flag) {
			frame_crop_left_offset = r.readUE();
			frame_crop_right_offset = r.readUE();
			frame_crop_top_offset = r.readUE();
			frame_crop_bottom_offset = r.readUE();
		}
		// vui_parameters_present_flag is not stored; whether vuiParams is null stands for it.
		if (r.readBool()) {
			vuiParams = readVUI(r);
		}
	}

	/**
	 * @return the NAL unit from its header byte on, with emulation prevention bytes
	 */
	byte[] write() {
		BitWriter w = new BitWriter();

		// The header and the three profile and level bytes take 8 bits each, so the output starts
		// byte-aligned, like the input.
		w.write(nal_header, 8);
		w.write(profile_idc, 8);
		w.write(constraint_flags, 8);
		w.write(level_idc, 8);
		w.writeUE(seq_parameter_set_id);

		if (hasChromaInfo()) {
			w.writeUE(chroma_format_idc);
			if (chroma_format_idc == 3) {
				w.write(separate_colour_plane_flag);
			}
			w.writeUE(bit_depth_luma_minus8);
			w.writeUE(bit_depth_chroma_minus8);
			w.write(qpprime_y_zero_transform_bypass_flag);
			w.write(seq_scaling_matrix_present_flag);
			if (seq_scaling_matrix_present_flag) {
				// The number of lists follows scaling_list_deltas.length, which load set from
				// chroma_format_idc.
				for (int[] deltas : scaling_list_deltas) {
					w.write(deltas != null);
					if (deltas != null) {
						for (int delta : deltas) {
							// The deltas are written back exactly as read, so a list that ended
							// early on a zero nextScale ends at the same point again.
							w.writeSE(delta);
						}
					}
				}
			}
		}

		w.writeUE(log2_max_frame_num_minus4);
		w.writeUE(pic_order_cnt_type);
		if (pic_order_cnt_type == 0) {
			w.writeUE(log2_max_pic_order_cnt_lsb_minus4);
		} else if (pic_order_cnt_type == 1) {
			w.write(delta_pic_order_always_zero_flag);
			w.writeSE(offset_for_non_ref_pic);
			w.writeSE(offset_for_top_to_bottom_field);
			// The length is written as the cycle count, mirroring load.
			w.writeUE(offset_for_ref_frame.length);
			for (int offset : offset_for_ref_frame) {
				w.writeSE(offset);
			}
		}

		w.writeUE(num_ref_frames);
		w.write(gaps_in_frame_num_value_allowed_flag);
		w.writeUE(pic_width_in_mbs_minus1);
		w.writeUE(pic_height_in_map_units_minus1);
		w.write(frame_mbs_only_flag, 1);
		if (frame_mbs_only_flag == 0) {
			w.write(mb_adaptive_frame_field_flag);
		}
		w.write(direct_8x8_inference_flag);
		w.write(frame_cropping_flag);
		if (frame_cropping_flag) {
			w.writeUE(frame_crop_left_offset);
			w.writeUE(frame_crop_right_offset);
			w.writeUE(frame_crop_top_offset);
			w.writeUE(frame_crop_bottom_offset);
		}
		w.write(vuiParams != null);
		if (vuiParams != null) {
			writeVUI(w, vuiParams);
		}

		// rbsp_trailing_bits
		w.write(1, 1);
		while (w.nBits != 0) {
			w.write(0, 1);
		}
		// Escaping is done last, on the finished RBSP, because only the final bytes show which 00
		// 00 0x runs need a 03.
		return escape(w.out.toByteArray());
	}

	/**
	 * The profiles whose SPS carries chroma format, bit depths and scaling matrices.
	 */
	private boolean hasChromaInfo() {
		// These profile_idc values code the chroma block; for all others the block is absent and
		// its fields keep their defaults.
		switch (profile_idc) {
		case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128:
		case 138: case 139: case 134: case 135:
			return true;
		}
		return false;
	}

	private static int[] readScalingList(CAVLCReader r, int size) throws IOException {
		int[] deltas = new int[size];
		int count = 0;
		// Both start at 8. Each delta moves nextScale modulo 256, and the +256 keeps the dividend
		// non-negative. Example: lastScale 8 and a first delta of -8 give nextScale 0, so the loop
		// stops after one read and the list keeps one delta.
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size && nextScale != 0; j++) {
			deltas[count++] = r.readSE();
			nextScale = (lastScale + deltas[count - 1] + 256) % 256;
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
		// Trims the array to the deltas actually read, so write emits no extra codes.
		int[] read = new int[count];
		System.arraycopy(deltas, 0, read, 0, count);
		return read;
	}

	private static VUIParameters readVUI(CAVLCReader r) throws IOException {
		VUIParameters v = new VUIParameters();
		v.aspect_ratio_info_present_flag = r.readBool();
		if (v.aspect_ratio_info_present_flag) {
			// aspect_ratio_idc is 8 bits; only 255 is followed by an explicit 16-bit width and
			// height.
			v.aspect_ratio = r.readByte();
			if (v.aspect_ratio == 255) {
				v.sar_width = (int) r.readNBit(16);
				v.sar_height = (int) r.readNBit(16);
			}
		}
		v.overscan_info_present_flag = r.readBool();
		if (v.overscan_info_present_flag) {
			v.overscan_appropriate_flag = r.readBool();
		}
		v.video_signal_type_present_flag = r.readBool();
		if (v.video_signal_type_present_flag) {
			v.video_format = (int) r.readNBit(3);
			v.video_full_range_flag = r.readBool();
			v.colour_description_present_flag = r.readBool();
			if (v.colour_description_present_flag) {
				v.colour_primaries = r.readByte();
				v.transfer_characteristics = r.readByte();
				v.matrix_coefficients = r.readByte();
			}
		}
		v.chroma_loc_info_present_flag = r.readBool();
		if (v.chroma_loc_info_present_flag) {
			v.chroma_sample_loc_type_top_field = r.readUE();
			v.chroma_sample_loc_type_bottom_field = r.readUE();
		}
		v.timing_info_present_flag = r.readBool();
		if (v.timing_info_present_flag) {
			// These 32-bit unsigned fields are cast to int, so values above Integer.MAX_VALUE
			// become negative; writeVUI restores them with a mask.
			v.num_units_in_tick = (int) r.readNBit(32);
			v.time_scale = (int) r.readNBit(32);
			v.fixed_frame_rate_flag = r.readBool();
		}
		if (r.readBool()) {
			v.nalHRDParams = readHRD(r);
		}
		if (r.readBool()) {
			v.vclHRDParams = readHRD(r);
		}
		// low_delay_hrd_flag is present only when at least one HRD block is; writeVUI uses the
		// same test.
		if (v.nalHRDParams != null || v.vclHRDParams != null) {
			v.low_delay_hrd_flag = r.readBool();
		}
		v.pic_struct_present_flag = r.readBool();
		// bitstream_restriction_flag is represented by whether bitstreamRestriction is null.
		if (r.readBool()) {
			BitstreamRestriction b = new BitstreamRestriction();
			b.motion_vectors_over_pic_boundaries_flag = r.readBool();
			b.max_bytes_per_pic_denom = r.readUE();
			b.max_bits_per_mb_denom = r.readUE();
			b.log2_max_mv_length_horizontal = r.readUE();
			b.log2_max_mv_length_vertical = r.readUE();
			b.num_reorder_frames = r.readUE();
			b.max_dec_frame_buffering = r.readUE();
			v.bitstreamRestriction = b;
		}
		return v;
	}

	private static void writeVUI(BitWriter w, VUIParameters v) {
		w.write(v.aspect_ratio_info_present_flag);
		if (v.aspect_ratio_info_present_flag) {
			w.write(v.aspect_ratio, 8);
			if (v.aspect_ratio == 255) {
				w.write(v.sar_width, 16);
				w.write(v.sar_height, 16);
			}
		}
		w.write(v.overscan_info_present_flag);
		if (v.overscan_info_present_flag) {
			w.write(v.overscan_appropriate_flag);
		}
		w.write(v.video_signal_type_present_flag);
		if (v.video_signal_type_present_flag) {
			w.write(v.video_format, 3);
			w.write(v.video_full_range_flag);
			w.write(v.colour_description_present_flag);
			if (v.colour_description_present_flag) {
				w.write(v.colour_primaries, 8);
				w.write(v.transfer_characteristics, 8);
				w.write(v.matrix_coefficients, 8);
			}
		}
		w.write(v.chroma_loc_info_present_flag);
		if (v.chroma_loc_info_present_flag) {
			w.writeUE(v.chroma_sample_loc_type_top_field);
			w.writeUE(v.chroma_sample_loc_type_bottom_field);
		}
		w.write(v.timing_info_present_flag);
		if (v.timing_info_present_flag) {
			// The mask treats the int as unsigned 32 bits: Integer.MIN_VALUE is written as a 1
			// followed by 31 zeros, matching what was read.
			w.write(v.num_units_in_tick & 0xFFFFFFFFL, 32);
			w.write(v.time_scale & 0xFFFFFFFFL, 32);
			w.write(v.fixed_frame_rate_flag);
		}
		w.write(v.nalHRDParams != null);
		if (v.nalHRDParams != null) {
			writeHRD(w, v.nalHRDParams);
		}
		w.write(v.vclHRDParams != null);
		if (v.vclHRDParams != null) {
			writeHRD(w, v.vclHRDParams);
		}
		if (v.nalHRDParams != null || v.vclHRDParams != null) {
			w.write(v.low_delay_hrd_flag);
		}
		w.write(v.pic_struct_present_flag);
		BitstreamRestriction b = v.bitstreamRestriction;
		w.write(b != null);
		if (b != null) {
			w.write(b.motion_vectors_over_pic_boundaries_flag);
			w.writeUE(b.max_bytes_per_pic_denom);
			w.writeUE(b.max_bits_per_mb_denom);
			w.writeUE(b.log2_max_mv_length_horizontal);
			w.writeUE(b.log2_max_mv_length_vertical);
			w.writeUE(b.num_reorder_frames);
			w.writeUE(b.max_dec_frame_buffering);
		}
	}

	private static HRDParameters readHRD(CAVLCReader r) throws IOException {
		HRDParameters h = new HRDParameters();
		// cpb_cnt_minus1 plus one sizes the three parallel arrays.
		int cpbCount = r.readUE() + 1;
		h.bit_rate_scale = (int) r.readNBit(4);
		h.cpb_size_scale = (int) r.readNBit(4);
		h.bit_rate_value_minus1 = new int[cpbCount];
		h.cpb_size_value_minus1 = new int[cpbCount];
		h.cbr_flag = new boolean[cpbCount];
		for (int i = 0; i < cpbCount; i++) {
			h.bit_rate_value_minus1[i] = r.readUE();
			h.cpb_size_value_minus1[i] = r.readUE();
			h.cbr_flag[i] = r.readBool();
		}
		h.initial_cpb_removal_delay_length_minus1 = (int) r.readNBit(5);
		h.cpb_removal_delay_length_minus1 = (int) r.readNBit(5);
		h.dpb_output_delay_length_minus1 = (int) r.readNBit(5);
		h.time_offset_length = (int) r.readNBit(5);
		return h;
	}

	private static void writeHRD(BitWriter w, HRDParameters h) {
		// cbr_flag.length gives the CPB count back as cpb_cnt_minus1.
		w.writeUE(h.cbr_flag.length - 1);
		w.write(h.bit_rate_scale, 4);
		w.write(h.cpb_size_scale, 4);
		for (int i = 0; i < h.cbr_flag.length; i++) {
			w.writeUE(h.bit_rate_value_minus1[i]);
			w.writeUE(h.cpb_size_value_minus1[i]);
			w.write(h.cbr_flag[i]);
		}
		w.write(h.initial_cpb_removal_delay_length_minus1, 5);
		w.write(h.cpb_removal_delay_length_minus1, 5);
		w.write(h.dpb_output_delay_length_minus1, 5);
		w.write(h.time_offset_length, 5);
	}

	/**
	 * Drops the emulation prevention byte of each 00 00 03 sequence.
	 */
	private static byte[] unescape(byte[] buf, int off, int len) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = off; i < off + len; i++) {
			// A 03 after two zeros is dropped and the zero count restarts, so in 00 00 03 00 00 03
			// both 03 bytes go. Example: 00 00 03 01 becomes 00 00 01.
			if (zeros >= 2 && buf[i] == 3) {
				zeros = 0;
				continue;
			}
			zeros = buf[i] == 0 ? zeros + 1 : 0;
			out.write(buf[i]);
		}
		return out.toByteArray();
	}

	/**
	 * Inserts an emulation prevention byte wherever two zero bytes are followed by a byte of 0 to 3.
	 */
	private static byte[] escape(byte[] rbsp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 8);
		int zeros = 0;
		for (byte b : rbsp) {
			// The & 0xFF reads the byte as unsigned, so bytes from 0x80 up are not taken for 0 to
			// 3. Example: 00 00 01 becomes 00 00 03 01, and 00 00 00 00 becomes 00 00 03 00 00,
			// since the count restarts after each inserted 03.
			if (zeros >= 2 && (b & 0xFF) <= 3) {
				out.write(3);
				zeros = 0;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}

	/**
	 * Writes bits most significant first, with Exp-Golomb codes.
	 */
	private static class BitWriter {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		/**
		 * Bits collected so far, shifted in from the right until eight are ready.
		 */
		private int curByte;
		/** bits already in curByte */
		int nBits;

		void write(long value, int n) {
			for (int i = n - 1; i >= 0; i--) {
				// Takes bit i of value, from bit n-1 down to bit 0, so the most significant bit
				// goes first; n of 0 writes nothing.
				curByte = (curByte << 1) | (int) ((value >> i) & 1);
				if (++nBits == 8) {
					out.write(curByte);
					curByte = 0;
					nBits = 0;
				}
			}
		}

		void write(boolean flag) {
			write(flag ? 1 : 0, 1);
		}

		void writeUE(int value) {
			// Exp-Golomb: code is value + 1, written as bits-1 zeros followed by its bits binary
			// digits. Example: value 3 gives code 4 (100), written 00100, and value 0 gives a
			// single 1. The unsigned mask lets an int above Integer.MAX_VALUE still produce a
			// code.
			long code = (value & 0xFFFFFFFFL) + 1;
			int bits = 64 - Long.numberOfLeadingZeros(code);
			write(0, bits - 1);
			write(code, bits);
		}

		void writeSE(int value) {
			// Signed mapping: a positive v becomes 2v-1, and zero or a negative v becomes -2v.
			// Example: 3 maps to 5, written 00110; -2 maps to 4, written 00101.
			writeUE(value > 0 ? 2 * value - 1 : -2 * value);
		}
	}

}
