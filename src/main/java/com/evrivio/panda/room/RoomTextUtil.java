/*
 * Keeps one static catalogue of emoticons, built once when the class loads, where each entry links
 * an emoji code string, a drawable resource, a name and an "@...@" key. The catalogue feeds three
 * lookup structures that the conversions share: keys become image tags or emoji strings, and keys
 * or tags are found in message text. getMessagesEmoticons splits a message into text-then-emoticon
 * segments. setTextWithEmoticons then turns those segments into an EditText whose key characters
 * are drawn as 28dp images. All state is static and filled only by the initializer.
 */
package com.evrivio.panda.room;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.evrivio.panda.R;
import com.evrivio.panda.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoomTextUtil {
	/**
	 * Maps each "@...@" key to its emoticon name. Lookups by key go through getEmoticonName and
	 * treatString.
	 */
	private static Map<String, String> table = new HashMap<String, String>();
	/**
	 * Maps each emoticon name to its drawable resource id. It is read by getEmoticon and used to
	 * accept image-tag sources.
	 */
	public static Map<String, Integer> tableIcon = new HashMap<String, Integer>();
	/**
	 * Holds the keys in catalogue order. The key scan checks matched text against it with
	 * contains.
	 */
	public static List<String> iconsKeys = new ArrayList<String>();
	/**
	 * Catalogue order decides the order of iconsKeys and the order in which replaceEmoticons
	 * applies keys.
	 */
	public static ArrayList<Emo> list = new ArrayList<Emo>();
	static{

		// Several entries share the same code string, so the emoji form cannot be mapped back to a
		// single key; only the key-to-code direction is used.
		list.add(new Emo("\ud83d\ude00", R.drawable.emote_have_a_nice_day, "emote_have_a_nice_day", "@emote_have_a_nice_day@"));
		list.add(new Emo("\ud83d\ude03", R.drawable.emote_grin, "emote_grin", "@emote_grin@"));
		list.add(new Emo("\ud83d\ude2d", R.drawable.emote_tt_tt, "emote_tt_tt", "@t_t@"));
		list.add(new Emo("\ud83d\ude19", R.drawable.emote_kiss, "emote_kiss", "@kiss@"));
		list.add(new Emo("\ud83d\ude0d", R.drawable.emote_in_love, "emote_in_love", "@in_love@"));
		list.add(new Emo("\ud83d\ude0a", R.drawable.emote_hope_my_fake_smile_works_again,  "emote_hope_my_fake_smile_works_again", "@hope_my_fake_smile_works_again@"));
		list.add(new Emo("\ud83d\ude24", R.drawable.emote_omg, "emote_omg", "@omg@"));
		list.add(new Emo("\u2753", R.drawable.emote_yuush, "emote_yuush", "@yuush@"));
		list.add(new Emo("\ud83d\ude10", R.drawable.emote_o_o, "emote_o_o", "@o_o@"));
		list.add(new Emo("\ud83d\ude07", R.drawable.emote_innocent, "emote_innocent", "@innocent@"));
		list.add(new Emo("\ud83d\ude2e", R.drawable.emote_slow, "emote_slow", "@slow@"));
		list.add(new Emo("\ud83d\ude1e", R.drawable.emote_disapointed, "emote_disapointed", "@disapointed@"));
		list.add(new Emo("\ud83d\ude1d", R.drawable.emote_brzzzzz, "emote_brzzzzz", "@brzzzzz@"));
		list.add(new Emo("\ud83d\ude27", R.drawable.emote_mah_chilling, "emote_mah_chilling", "@mah_chilling@"));
		list.add(new Emo("\ud83d\ude1f", R.drawable.emote_oh_noes, "emote_oh_noes", "@oh_noes@"));
		list.add(new Emo("\ud83d\ude01", R.drawable.emote_secret_laugh, "emote_secret_laugh", "@secret_laugh@"));
		list.add(new Emo("\ud83d\ude2b", R.drawable.emote_bouah, "emote_bouah", "@bouaaah@"));
		list.add(new Emo("\ud83d\ude20", R.drawable.emote_are_yemote_ou_for_real, "emote_are_yemote_ou_for_real", "@are_yemote_ou_for_real@"));
		list.add(new Emo("\ud83d\ude06", R.drawable.emote_b, "emote_b", "@emote_b@"));

		list.add(new Emo("\ud83d\ude35", R.drawable.emote_beaten, "emote_beaten", "@beaten@"));
		list.add(new Emo("\u2753", R.drawable.emote_confident, "emote_confident", "@confident@"));
		list.add(new Emo("\u2753", R.drawable.emote_dark_mood, "emote_dark_mood", "@dark_mood@"));
		list.add(new Emo("\u2753", R.drawable.emote_disappearing, "emote_disappearing", "@disappearing@"));
		list.add(new Emo("\ud83d\ude32", R.drawable.emote_dizzy, "emote_dizzy", "@dizzy@"));
	    list.add(new Emo("\ud83d\ude21", R.drawable.emote_angry, "emote_angry", "@angry@"));
	    list.add(new Emo("\ud83c\udfb6", R.drawable.emote_enjoying_mah_playlist, "emote_enjoying_mah_playlist", "@enjoying_mah_playlist@"));
		list.add(new Emo("\ud83d\ude08", R.drawable.emote_evilish, "emote_evilish", "@evilish@"));
		list.add(new Emo("\ud83d\udd25", R.drawable.emote_eyes_on_fire, "emote_eyes_on_fire", "@eyes_on_fire@"));
		list.add(new Emo("\ud83d\ude2a", R.drawable.emote_faill, "emote_faill", "@faill@"));
		list.add(new Emo("\u2753", R.drawable.emote_gangs, "emote_gangs", "@gangs@"));
		list.add(new Emo("\ud83c\udf7b", R.drawable.emote_graffiti, "emote_graffiti", "@graffiti@"));
		list.add(new Emo("\u2753", R.drawable.emote_hidden, "emote_hidden", "@hidden@"));
		list.add(new Emo("\u2753", R.drawable.emote_high, "emote_high", "@high@"));
		list.add(new Emo("\ud83d\ude36", R.drawable.emote_ignoring, "emote_ignoring", "@ignoring@"));
		list.add(new Emo("\ud83d\ude11", R.drawable.emote_indifferent, "emote_indifferent", "@indifferent@"));
		list.add(new Emo("\ud83d\ude16", R.drawable.emote_lll, "emote_lll", "@lll@"));
		list.add(new Emo("\ud83d\ude38", R.drawable.emote_meaw, "emote_meaw", "@meaw@"));
		list.add(new Emo("\u2753", R.drawable.emote_ninja, "emote_ninja", "@ninja@"));
		list.add(new Emo("\ud83c\udf6a", R.drawable.emote_nom_nom, "emote_nom_nom", "@nom_nom@"));
		list.add(new Emo("\u2753", R.drawable.emote_nose_bleed, "emote_nose_bleed", "@nose_bleed@"));
		list.add(new Emo("\u2753", R.drawable.emote_nose_pick, "emote_nose_pick", "@nose_pick@"));
		list.add(new Emo("\ud83d\ude2f", R.drawable.emote_oh_u, "emote_oh_u", "@oh_u@"));
		list.add(new Emo("\ud83d\udd25", R.drawable.emote_on_fire, "emote_on_fire", "@on_fire@"));
		list.add(new Emo("\ud83d\ude37", R.drawable.emote_ouch_it_hurts, "emote_ouch_it_hurts", "@ouch_it_hurts@"));
		list.add(new Emo("\ud83d\ude21", R.drawable.emote_pissed_off, "emote_pissed_off", "@pissed_off@"));
		list.add(new Emo("\u2753", R.drawable.emote_psychotic, "emote_psychotic", "@psychotic@"));
		list.add(new Emo("\ud83d\ude0c", R.drawable.emote_relief, "emote_relief", "@relief@"));
		list.add(new Emo("\ud83d\ude31", R.drawable.emote_scared, "emote_scared", "@scared@"));
		list.add(new Emo("\u2753", R.drawable.emote_serious_business, "emote_serious_business", "@serious_business@"));
		list.add(new Emo("\ud83d\ude28", R.drawable.emote_shocked, "emote_shocked", "@shocked@"));
		list.add(new Emo("\ud83d\ude30", R.drawable.emote_shocked_again, "emote_shocked_again", "@shocked_again@"));
		list.add(new Emo("\u2753", R.drawable.emote_shout, "emote_shout", "@shout@"));
		list.add(new Emo("\ud83d\ude33", R.drawable.emote_shy, "emote_shy", "@shy@"));
		list.add(new Emo("\ud83d\ude37", R.drawable.emote_sick, "emote_sick", "@sick@"));
		list.add(new Emo("\ud83d\ude34", R.drawable.emote_sleep, "emote_sleep", "@sleep@"));
		list.add(new Emo("\ud83d\ude0e", R.drawable.emote_snooty, "emote_snooty", "@snooty@"));
		list.add(new Emo("\u2753", R.drawable.emote_tastey, "emote_tastey", "@tastey@"));
		list.add(new Emo("\u2753", R.drawable.emote_teeth_brushing, "emote_teeth_brushing", "@teeth_brushing@"));
		list.add(new Emo("\ud83d\ude15", R.drawable.emote_that_dood_is_up_to_something, "emote_that_dood_is_up_to_something", "@that_dood_is_up_to_something@"));
		list.add(new Emo("\ud83d\ude05", R.drawable.emote_vv, "emote_vv", "@vv@"));
		list.add(new Emo("\ud83c\udf1f", R.drawable.emote_want, "emote_want", "@want@"));
		list.add(new Emo("\ud83d\ude1b", R.drawable.emote_want_2, "emote_want_2", "@want_2@"));
		list.add(new Emo("\ud83d\ude35", R.drawable.emote_we_all_gonna_die, "emote_we_all_gonna_die", "@we_all_gonna_die@"));
		list.add(new Emo("\u2753", R.drawable.emote_whisper, "emote_whisper", "@whisper@"));
		list.add(new Emo("\u2753", R.drawable.emote_whistle, "emote_whistle", "@whistle@"));
		list.add(new Emo("\ud83d\ude2f", R.drawable.emote_wut, "emote_wut", "@wut@"));
		list.add(new Emo("\ud83d\ude35", R.drawable.emote_x_x, "emote_x_x", "@x_x@"));
		list.add(new Emo("\ud83d\ude35", R.drawable.emote_xd, "emote_xd", "@XD@"));
		list.add(new Emo("\ud83d\ude35", R.drawable.emote_xd_2, "emote_xd_2", "@xD@"));
		list.add(new Emo("\ud83d\ude06", R.drawable.emote_yaeh_am_not_durnk, "emote_yaeh_am_not_durnk", "@yaeh_am_not_durnk@"));
		list.add(new Emo("\u2753", R.drawable.emote_yarr, "emote_yarr", "@yarr@"));
		list.add(new Emo("\u2753", R.drawable.emote_yo, "emote_yo", "@yo@"));
		list.add(new Emo("\ud83d\ude13", R.drawable.emote_you_seem_to_be_serious, "emote_you_seem_to_be_serious", "@you_seem_to_be_serious@"));
		list.add(new Emo("\ud83d\ude13", R.drawable.emote_youre_kidding_right, "emote_youre_kidding_right", "@youre_kidding_right@"));
		list.add(new Emo("\u2753", R.drawable.emote_yum, "emote_yum", "@yum@"));
		list.add(new Emo("\ud83d\ude34", R.drawable.emote_zzz, "emote_zzz", "@zzz@"));
		list.add(new Emo("\ud83d\udca3", R.drawable.emote_ka_boom, "emote_ka_boom", "@ka_boom@"));
		list.add(new Emo("\ud83d\udc7b", R.drawable.emote_boo, "emote_boo", "@boo@"));
		list.add(new Emo("\ud83d\udc80", R.drawable.emote_brains, "emote_brains", "@brains@"));
		list.add(new Emo("\u2753", R.drawable.emote_burnt, "emote_burnt", "@burnt@"));
		list.add(new Emo("\ud83d\udd25", R.drawable.emote_on_fire_2, "emote_on_fire_2", "@on_fire_2@"));

		// A repeated name or key would overwrite the earlier map entry, while iconsKeys would keep
		// both copies.
		for(Emo icon : list){
			tableIcon.put(icon.name, icon.file);
			table.put(icon.msg, icon.name);
			iconsKeys.add(icon.msg);
		}

	}

	public static String treatString(String value){
		for(Entry<String, String> e : table.entrySet()){
			value = value.replace(e.getKey(), "<img src='" + e.getValue() + "'/>");
		}
		return value;
	}

	/**
	 * Substitui a chave do emoticon ("@...@") pelo emoji correspondente
	 */
	public static String replaceEmoticons(String value){
		// Each key is replaced by its code string in catalogue order, for example "@kiss@" becomes
		// that entry's code.
		for(Emo icon : list){
   			value = value.replace(icon.msg, icon.code);
   		}

		return value;
	}

	/**
	 * Retorna o ID do drawable a partir do nome do emoticon
	 */
	public static Integer getEmoticon(String key){
		// Returns null for a name that is not in the catalogue, instead of relying on the map's
		// own miss value.
		if (!tableIcon.containsKey(key))
			return null;
		return tableIcon.get(key);
 	}

	/**
	 * Retorna o "Name" do emoticon a partir da sua chave ("@...@")
	 */
	public static String getEmoticonName(String name){
		// Returns null for a key that is not in the catalogue.
		if (!table.containsKey(name))
			return null;
		return table.get(name);
	}

	/**
	 * Pega a mensagem (Padrão String) e coloca o texto e o emoticon em seu devido lugar
	 */
	public static List<MessageEmoticon> getMessagesEmoticons(String finalText, boolean usingKey){
		//salva temporariamente o emoticon e o texto que precede
		List<MessageEmoticon> messageEmoticon = new ArrayList<MessageEmoticon>();
		// The scans return the emoticon strings in left-to-right order, either "@...@" keys or
		// whole "<img .../>" tags. Because each one is removed from the front of finalText along
		// with the text before it, indexOf finds it next.
		List<String> order;

		//procura os emoticons pela chave "@...@" ou pela tag <img src=
		if (usingKey)
			order = getEmoticonsInOrderFromKey(finalText);
		else
			order = getEmoticonsInOrderImgSource(finalText);

		//separa a lista de emoticon do texto e adiciona na lista final
		for(String str : order){
			//procura pelo emoticon
			int indexOf	= finalText.indexOf(str);

			//se localizar ok
			if (indexOf != -1){
				// Worked example: "hi @kiss@ yo" gives the order ["@kiss@"] and indexOf 3. That
				// yields the segment ("hi ", "@kiss@") and leaves " yo".
				MessageEmoticon me = new MessageEmoticon();

				String textBeforeEmoticon = "";
				//se tem texto antes do emoticon pega o texto
				if (indexOf > 0){
					//pega texto antes do emoticon
					textBeforeEmoticon = finalText.substring(0, indexOf);
					me.setText(textBeforeEmoticon);
				}
				else
					me.setText("");

				me.setEmoticon(str);

				//pega tudo depois do fim do emoticon e atribui para proxima execucao
				finalText = finalText.substring(textBeforeEmoticon.length() + str.length() , finalText.length());

				//acumula na lista separando o nome do emoticon e o texto que o precedeu na msg
				messageEmoticon.add(me);
			}
		}

		//adiciona na lista o texto final
		MessageEmoticon meFinal = new MessageEmoticon();
		// A trailing segment with an empty emoticon is always added, even when finalText is empty.
		// Callers use the empty emoticon to tell plain text apart.
		meFinal.setText(finalText);
		meFinal.setEmoticon("");
		messageEmoticon.add(meFinal);
		return messageEmoticon;

	}

	/**
	 * Retorna a lista de emoticons utilizados na msg a partir da chave
	 *
	 * Pega texto que estiver entre "@" "@"
	 */
	private static List<String> getEmoticonsInOrderFromKey(String finalText){
		//pega texto que estiver entre "@" "@"
        Pattern pattern = Pattern.compile("@(.*?)@");

        // The lazy "@(.*?)@" consumes both "@" of each match. An unknown key is skipped and stays
        // as plain text, and its closing "@" is searched again, so in "@a@kiss@" "@kiss@" is seen.
        Matcher matcher = pattern.matcher(finalText);

        // The scan progresses because end() is at least the match start plus 2, so start-- still
        // moves past the opening "@".
        List<String> emoticonsInOrder = new ArrayList<String>();

        int start = 0;
        while (matcher.find(start)) {
        	// After a known key, the next search begins after its closing "@", so "@kiss@@o_o@"
        	// yields "@kiss@" and then "@o_o@". find(start) resets the matcher before searching.
        	start = matcher.end();
        	if (iconsKeys.contains(matcher.group(0)))
        		emoticonsInOrder.add(matcher.group(0));
        	else
        		start--;
        }

        return emoticonsInOrder;
	}

	/**
	 * Retorna a lista de emoticons utilizados na msg a partir da tag de imagem
	 *
	 * Pega texto que estiver entre "<img src='" "'/>"
	 */
	private static List<String> getEmoticonsInOrderImgSource(String finalText){
		//pega texto que estiver entre "<img src='" "'/>"
        Pattern pattern = Pattern.compile("<img src='(.*?)'/>");

        Matcher matcher = pattern.matcher(finalText);

        List<String> emoticonsInOrder = new ArrayList<String>();

        // Group 1 is the emoticon name, checked against tableIcon. Group 0 is the whole tag, which
        // is returned so that indexOf in getMessagesEmoticons can find it. Tags with unknown names
        // stay in the surrounding text.
        while (matcher.find()) {
        	if (tableIcon.containsKey(matcher.group(1)))
        		emoticonsInOrder.add(matcher.group(0));
        }

        return emoticonsInOrder;
	}

	/**
	 * Coloca texto e emoticon em seu devido lugar
	 */
	public static void setTextWithEmoticons(Context context, EditText text, String textWithEmoticons){
		// Key mode is used, so each emoticon is an "@...@" key that came from iconsKeys.
		List<MessageEmoticon> messagesEmoticons = getMessagesEmoticons(textWithEmoticons, true);

		SpannableStringBuilder builder = new SpannableStringBuilder();

		for (int i = 0; i < messagesEmoticons.size(); i++){
			// The trailing segment carries "" as its emoticon and is appended as plain text.
			if (messagesEmoticons.get(i).getEmoticon() != null && !messagesEmoticons.get(i).getEmoticon().equals("")){
				// Key to name to drawable id. Both lookups find an entry because the key scan kept
				// only catalogue keys.
				Drawable drawable = context.getResources().getDrawable(RoomTextUtil.getEmoticon(RoomTextUtil.getEmoticonName(messagesEmoticons.get(i).getEmoticon())).intValue());
				// The bounds must be set, or the ImageSpan has no size to draw. The width and
				// height are 28dp converted to pixels.
				int size = Utils.DipToPixel(context, 28);
				drawable.setBounds(0, 0, size, size);
				// The key text itself stays in the builder and the span covers only its
				// characters. For "hi @kiss@" the length is 9 and the span covers 3 to 9, so the
				// EditText's content still holds the key.
				builder.append(messagesEmoticons.get(i).getText() + messagesEmoticons.get(i).getEmoticon());
				builder.setSpan(new ImageSpan(drawable),
						builder.length() - messagesEmoticons.get(i).getEmoticon().length(),
						builder.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
				builder.append(messagesEmoticons.get(i).getText());
		}

		text.setText(builder);
	}

	/**
	 * Immutable record for one catalogue entry. The enclosing class reads its private fields
	 * directly.
	 */
	public static class Emo{
		private String code,
				  	   name,
				  	   msg;
		private int file;
		public Emo(String code, int file, String name, String msg){
			this.code = code;
			this.file = file;
			this.msg = msg;
			this.name = name;
		}
		public String getCode(){return code;}
		public String getName(){return name;}
		public int getFile(){return file;}
		public String getMsg() {return msg;}
	}

}
