/*
 * Fills a public table of 39 int resource ids once, in a static block run when the class is first
 * loaded, so callers read a fixed entry by its position.
 */
package com.tw.miletec;

@SuppressWarnings("unused")
public class iSoundName {
	/**
	 * Size and indices must agree: each slot 0 to 38 is set below, and an index outside that range
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final int Music[] = new int[39];
	static{
		// Slot order is the lookup key, so inserting an entry mid-list shifts every later index.
		Music[0] = R.raw.btn_click;
		
		Music[1] = R.raw.btn_close;
		Music[2] = R.raw.donggeul;
		Music[3] = R.raw.download_complet;
		Music[4] = R.raw.informastaff;
		
		Music[5] = R.raw.map_effect_glory;
		Music[6] = R.raw.map_effect_none;
		Music[7] = R.raw.map_effect_ahaha;
		Music[8] = R.raw.map_effect_bridge;
		Music[9] = R.raw.map_effect_fighnhole;
		
		Music[10] = R.raw.map_effect_fire;
		Music[11] = R.raw.map_effect_iceicon;
		Music[12] = R.raw.map_effect_water;
		Music[13] = R.raw.remaintime;
		Music[14] = R.raw.skill_babyshield2;
		
		Music[15] = R.raw.snd_3;
		Music[16] = R.raw.snd_siticon;
		Music[17] = R.raw.snd_castlestart;
		Music[18] = R.raw.snd_elunium_skill;
		Music[19] = R.raw.snd_jump_ceremony;
		
		Music[20] = R.raw.snd_modeenter;
		Music[21] = R.raw.snd_magnumbreak;
		Music[22] = R.raw.snd_effecticon;
		Music[23] = R.raw.snd_skillicon;
		Music[24] = R.raw.snd_make;
		
		Music[25] = R.raw.snd_item2;
		Music[26] = R.raw.snd_gage;
		Music[27] = R.raw.snd_skillicon2;
		Music[28] = R.raw.snd_redpotion;
		Music[29] = R.raw.snd_blueportion;
		
		Music[30] = R.raw.snd_tipbox;
		Music[31] = R.raw.snd_batkill;
		Music[32] = R.raw.snd_golden;
		Music[33] = R.raw.snd_wpc;
		Music[34] = R.raw.snd_coin;
		
		Music[35] = R.raw.snd_slot;
		Music[36] = R.raw.snd_cs;
		Music[37] = R.raw.snd_elunium_time;
		Music[38] = R.raw.snd_supernovae;
		
	}
}
