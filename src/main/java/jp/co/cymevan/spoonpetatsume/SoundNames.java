/*
 * Maps index 0 to 26 onto one of 27 sound names in alphabetical order, so voice_pets_13 comes
 * before voice_pets_2; other indexes throw.
 */
package jp.co.cymevan.spoonpetatsume;

public final class SoundNames
{
  public static final String[] soundNames = { "jin_takara", "se_cancel", "se_coin", "se_effect", "se_fortune_window", "se_item", "se_kai", "se_kansei", "se_kettei", "se_menu", "se_menu_ido", "se_ng", "se_ok", "se_pet_atari", "se_pet_normal", "se_piece", "se_popup", "se_rakka", "se_shutter", "se_spoon_a_5sec", "se_spoon_b_5sec", "se_stomp", "voice_pets_1", "voice_pets_13", "voice_pets_2", "voice_pets_3", "voice_slope_2" };
  
  public static final String getSoundName(int index)
  {
    return soundNames[index];
  }
}
