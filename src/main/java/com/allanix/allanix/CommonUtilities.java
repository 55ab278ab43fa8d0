/*
 * Holds the app's shared constants and one piece of shared state: the API base address, names of
 * two preference stores and the keys kept in them, Dropbox settings, small integer codes for
 * message states, sources, screens, actions and image sources, drawer icons, and five sets of
 * colon-delimited emoticon shortcodes. All members are static, so the class is used without an
 * instance. The only mutable state is the contact list, which addAllanixContact fills and
 * getAllanixContacts hands out. Every caller in the process sees the same list. The integer codes
 * reuse the same small numbers across groups, so a code only has meaning together with the group
 * it came from.
 */
package com.allanix.allanix;

import com.dropbox.client2.session.Session;

import java.util.ArrayList;
import java.util.HashMap;

public final class CommonUtilities {

	/**
	 * The trailing slash means a relative endpoint path can be appended straight onto this string
	 * without adding a separator.
	 */
	static final String API_SERVER_URL = "https://api.app.example/";
	/**
	 * A fixed identifier string, the same in every install because it is compiled in rather than
	 * read at run time.
	 */
	static final String ALLANIX_USER_ID = "5152002a6eb15500022f7923";
	
	/**
	 * These two bounds give a member-count range of 2 to 15 for a group chat; whether the ends are
	 * inclusive is decided where they are compared.
	 */
	static final int GROUP_CHAT_MIN_USERS = 2;
	static final int GROUP_CHAT_MAX_USERS = 15;
	
	/**
	 * Name of the main preference store; the String constants below are key names looked up inside
	 * a store, not stored values.
	 */
	static final String ALLANIX_PREFS_NAME = "ALLANIX_PREFS";

	// User details
	static final String ACCESS_TOKEN = "ACCESS_TOKEN";
	/**
	 * Changing any key string here means data saved under the old string is no longer found, so a
	 * renamed value reads as missing on upgraded installs.
	 */
	static final String FIRST_RUN = "FIRST_RUN";

	/**
	 * The constant's name and its key string differ ("FB_ACCESS_TOKEN" versus
	 * "FACEBOOK_ACCESS_TOKEN"), and the other Facebook keys use lowercase strings; only the string
	 * value matters for lookups.
	 */
	static final String FB_ACCESS_TOKEN = "FACEBOOK_ACCESS_TOKEN";
	static final String FB_ID = "fb_id";
	static final String FB_NAME = "fb_name";
	static final String FB_USER_ID = "fb_user_id";
	static final String FB_USER_NAME = "fb_user_name";
	static final String FB_PAGE_ACCESS_TOKEN = "fb_page_access_token";
	static final String FB_PAGE_LOGGED_IN = "fb_page_logged_in";
	
	/**
	 * Process-wide list of contact maps that starts empty. Nothing in this class removes or
	 * replaces entries, so it grows for as long as the process lives unless a caller edits it
	 * through the getter.
	 */
	static ArrayList<HashMap<String, String>> mAllanixContacts = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Appends as given: no check for null or for a map that is already present, so the same
	 * contact can appear more than once.
	 */
	static void addAllanixContact (HashMap<String, String> allanixContact) {
		mAllanixContacts.add(allanixContact);
	}
	
	/**
	 * Returns the live list rather than a copy, so a caller that adds, removes or sorts through
	 * this reference changes what every other caller sees.
	 */
	static ArrayList<HashMap<String, String>> getAllanixContacts () {
		return mAllanixContacts;
	}
	
	// Bluetooth
	static final String BLUETOOTH_ADAPTER_NAME = "BLUETOOTH_ADAPTER_NAME";
	/**
	 * Key names for the saved Bluetooth adapter name and address.
	 */
	static final String BLUETOOTH_ADAPTER_ADDRESS = "BLUETOOTH_ADAPTER_ADDRESS";
	
	// Dropbox
	static final String UID = "UID";
	/**
	 * Kept under DROPBOX_PREFS_NAME rather than ALLANIX_PREFS_NAME, so these keys live in their
	 * own store.
	 */
	static final String DB_LOGGED_IN = "DB_LOGGED_IN";
	/**
	 * These two keys name where an access key and secret pair is saved; both are needed together
	 * to rebuild a Dropbox login.
	 */
	static final String DB_ACCESS_KEY_NAME = "DB_ACCESS_KEY";
	static final String DB_ACCESS_SECRET_NAME = "DB_ACCESS_SECRET";
	/**
	 * A leading slash makes this an absolute Dropbox path; with DB_ACCESS_TYPE set to full Dropbox
	 * it names a folder directly under the account root.
	 */
	static final String DROPBOX_ALLANIX_PATH = "/AllaNix";
	/**
	 * This name differs from ALLANIX_PREFS_NAME, so clearing one store leaves the other intact.
	 */
	static final String DROPBOX_PREFS_NAME = "DROPBOX_PREFS";
	
	/**
	 * App key and secret identify the app to the Dropbox SDK; together with DB_ACCESS_TYPE they
	 * are the inputs for building a Dropbox session.
	 */
	static final String DB_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	static final String DB_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * With full-Dropbox access rather than app-folder access, DROPBOX_ALLANIX_PATH is resolved
	 * from the account root.
	 */
	static final Session.AccessType DB_ACCESS_TYPE = Session.AccessType.DROPBOX;
	
	static final int SMALL = 50;
	static final int BIG = 160;
	
	/**
	 * Message state codes run 0 to 3 with no gaps and no repeats within the group, so each stored
	 * state maps to exactly one of them.
	 */
	static final int MSG_ERROR = 3;
	static final int MSG_READ = 2;
	static final int MSG_UNREAD = 1;
	static final int MSG_PENDING = 0;
	
	/**
	 * At 10 this code stays outside the 0 to 3 message states, but it equals CHAT, so the value
	 * alone cannot say which group it came from.
	 */
	static final int MSG_FACEBOOK = 10;
	
	/**
	 * Integer encodings of true and false, 1 and 0, for places where a flag is kept as a number.
	 */
	static final int TRUE = 1;
	static final int FALSE = 0;
	
	/**
	 * ALLANIX shares the value 0 with MSG_PENDING, TUTORIAL and FALSE. Only a comparison against
	 * this group gives a correct answer.
	 */
	static final int ALLANIX = 0;
	/**
	 * Sources are 0 and 1; FACEBOOK also equals TRUE, MSG_UNREAD and DROPBOX, so a stored 1 has to
	 * be read in the context of the field it came from.
	 */
	static final int FACEBOOK = 1;
	
	/**
	 * Screen codes are spaced ten apart (0, 10, 20).
	 */
	static final int TUTORIAL = 0;
	static final int CHAT = 10;
	static final int SETTINGS = 20;
	
	/**
	 * No leading slash, so this path is relative and ends up under whatever base directory a
	 * caller joins it to.
	 */
	static final String DOWNLOADS_DIR = "AllaNix/Downloads";
	
	/**
	 * Action codes 1 to 4, each distinct within the group.
	 */
	static final int SHARE = 1;
	static final int BROWSE = 2;
	static final int PREVIEW = 3;
	static final int SEND = 4;
	
	/**
	 * Image source codes count down from 3 to 1; CAMERA equals PREVIEW and MSG_ERROR, and GALLERY
	 * equals BROWSE, so these too only make sense inside their own group.
	 */
	static final int CAMERA = 3;
	static final int GALLERY = 2;
	static final int DROPBOX = 1;
	
	/**
	 * The only public member, so it can be reached from outside this package; every other member
	 * is package-private.
	 */
	public static final String BLOCK = "block";
	
	/**
	 * Three drawer icon resource IDs; a consumer reading by position gets index 0 as people, 1 as
	 * inbox and 2 as settings, so reordering the array changes which icon appears in which slot.
	 */
	static final Integer[] LEFT_DRAWER_SCREEN_PICTURES = {
		R.drawable.ic_people,
		R.drawable.ic_inbox,
		R.drawable.ic_settings
	};
	
	/**
	 * Each entry is a shortcode wrapped in colons; the arrays are plain strings, and the
	 * shortcode-to-image mapping is made wherever they are rendered.
	 */
	static final String[] EMOTICONS_SET_1 = {
		":smile:", ":smiley:", ":grinning:", ":blush:", ":relaxed:", ":wink:", ":heart_eyes:", ":kissing_heart:", ":kissing_face:", ":kissing:", ":kissing_smiling_eyes:", ":wink2:", ":stuck_out_tongue_closed_eyes:", ":stuck_out_tongue:", ":flushed:", ":grin:", ":pensive:", ":satisfied:", ":unamused:", ":disappointed:", ":persevere:", ":cry:", ":joy:", ":sob:", ":sleepy:", ":relieved:", ":cold_sweat:", ":sweat_smile:", ":sweat:", ":weary:", ":tired_face:", ":fearful:", ":scream:", ":angry:", ":rage:", ":triumph:", ":confounded:", ":laughing:", ":yum:", ":mask:", ":sunglasses:", ":sleeping:", ":dizzy_face:", ":astonished:", ":worried:", ":frowning:", ":anguished:", ":smiling_imp:", ":imp:", ":open_mouth:", ":grimacing:", ":neutral_face:", ":confused:", ":hushed:", ":no_mouth:", ":innocent:", ":smirk:", ":expressionless:", ":man_with_gua_pi_mao:", ":man_with_turban:", ":cop:", ":construction_worker:", ":guardsman:", ":baby:", ":boy:", ":girl:", ":man:", ":woman:", ":older_man:", ":older_woman:", ":person_with_blond_hair:", ":angel:", ":princess:", ":smiley_cat:", ":smile_cat:", ":heart_eyes_cat:", ":kissing_cat:", ":smirk_cat:", ":scream_cat:", ":crying_cat_face:", ":joy_cat:", ":pouting_cat:", ":japanese_ogre:", ":japanese_goblin:", ":see_no_evil:", ":hear_no_evil:", ":speak_no_evil:", ":skull:", ":alien:", ":hankey:", ":fire:", ":sparkles:", ":star2:", ":dizzy:", ":boom:", ":anger:", ":sweat_drops:", ":droplet:", ":zzz:", ":dash:", ":ear:", ":eyes:", ":nose:", ":tongue2:", ":lips:", ":+1:", ":thumbsdown:", ":ok_hand:", ":facepunch:", ":fist:", ":v:", ":wave:", ":hand:", ":open_hands:", ":point_up_2:", ":point_down:", ":point_right:", ":point_left:", ":raised_hands:", ":pray:", ":point_up:", ":clap:", ":muscle:", ":walking:", ":runner:", ":dancer:", ":couple:", ":family:", ":two_men_holding_hands:", ":two_women_holding_hands:", ":couplekiss:", ":couple_with_heart:", ":dancers:", ":ok_woman:", ":no_good:", ":information_desk_person:", ":raised_hand:", ":massage:", ":haircut:", ":nail_care:", ":bride_with_veil:", ":person_with_pouting_face:", ":person_frowning:", ":bow:", ":tophat:", ":crown:", ":womans_hat:", ":shoe:", ":mans_shoe:", ":sandal:", ":high_heel:", ":boot:", ":tshirt:", ":necktie:", ":womans_clothes:", ":dress:", ":running_shirt_with_sash:", ":jeans:", ":kimono:", ":bikini:", ":briefcase:", ":handbag:", ":pouch:", ":purse:", ":eyeglasses:", ":ribbon:", ":closed_umbrella:", ":lipstick:", ":yellow_heart:", ":blue_heart:", ":purple_heart:", ":green_heart:", ":heart:", ":broken_heart:", ":heartpulse:", ":heartbeat:", ":two_hearts:", ":sparkling_heart:", ":revolving_hearts:", ":cupid:", ":love_letter:", ":kiss:", ":ring:", ":gem:", ":bust_in_silhouette:", ":busts_in_silhouette:", ":speech_balloon:", ":feet:", ":thought_balloon:"
	};
	
	static final String[] EMOTICONS_SET_2 = {
		":dog:", ":wolf:", ":cat:", ":mouse:", ":hamster:", ":rabbit:", ":frog:", ":tiger:", ":koala:", ":bear:", ":pig:", ":pig_nose:", ":cow:", ":boar:", ":monkey_face:", ":monkey:", ":horse:", ":sheep:", ":elephant:", ":panda_face:", ":penguin:", ":bird:", ":baby_chick:", ":hatched_chick:", ":hatching_chick:", ":chicken:", ":snake:", ":turtle:", ":bug:", ":honeybee:", ":ant:", ":beetle:", ":snail:", ":octopus:", ":shell:", ":tropical_fish:", ":fish:", ":dolphin:", ":whale:", ":whale2:", ":cow2:", ":ram:", ":rat:", ":water_buffalo:", ":tiger2:", ":rabbit2:", ":dragon:", ":racehorse:", ":goat:", ":rooster:", ":dog2:", ":pig2:", ":mouse2:", ":ox:", ":dragon_face:", ":blowfish:", ":crocodile:", ":camel:", ":dromedary_camel:", ":leopard:", ":cat2:", ":poodle:", ":paw_prints:", ":bouquet:", ":cherry_blossom:", ":tulip:", ":four_leaf_clover:", ":rose:", ":sunflower:", ":hibiscus:", ":maple_leaf:", ":leaves:", ":fallen_leaf:", ":herb:", ":ear_of_rice:", ":mushroom:", ":cactus:", ":palm_tree:", ":evergreen_tree:", ":deciduous_tree:", ":chestnut:", ":seedling:", ":blossom:", ":globe_with_meridians:", ":sun_with_face:", ":full_moon_with_face:", ":new_moon_with_face:", ":new_moon:", ":waxing_crescent_moon:", ":first_quarter_moon:", ":waxing_gibbous_moon:", ":full_moon:", ":waning_gibbous_moon:", ":last_quarter_moon:", ":waning_crescent_moon:", ":last_quarter_moon_with_face:", ":first_quarter_moon_with_face:", ":moon:", ":earth_africa:", ":earth_americas:", ":earth_asia:", ":volcano:", ":milky_way:", ":sunny:", ":partly_sunny:", ":cloud:", ":zap:", ":umbrella:", ":snowflake:", ":snowman:", ":cyclone:", ":foggy:", ":rainbow:", ":ocean:"
	};
	
	static final String[] EMOTICONS_SET_3 = {
		":bamboo:", ":gift_heart:", ":dolls:", ":school_satchel:", ":mortar_board:", ":flags:", ":fireworks:", ":sparkler:", ":wind_chime:", ":rice_scene:", ":jack_o_lantern:", ":ghost:", ":santa:", ":christmas_tree:", ":gift:", ":tanabata_tree:", ":tada:", ":confetti_ball:", ":balloon:", ":crossed_flags:", ":crystal_ball:", ":movie_camera:", ":camera:", ":video_camera:", ":vhs:", ":cd:", ":dvd:", ":minidisc:", ":floppy_disk:", ":computer:", ":iphone:", ":phone:", ":telephone_receiver:", ":pager:", ":fax:", ":satellite:", ":tv:", ":radio:", ":speaker:", ":sound:", ":mute:", ":bell:", ":no_bell:", ":loudspeaker:", ":mega:", ":hourglass_flowing_sand:", ":watch:", ":alarm_clock:", ":unlock:", ":lock:", ":lock_with_ink_pen:", ":closed_lock_with_key:", ":key:", ":mag_right:", ":bulb:", ":flashlight:", ":high_brightness:", ":low_brightness:", ":electric_plug:", ":battery:", ":mag:", ":bathtub:", ":bath:", ":shower:", ":toilet:", ":wrench:", ":nut_and_bolt:", ":hammer:", ":door:", ":smoking:", ":bomb:", ":gun:", ":hocho:", ":pill:", ":syringe:", ":moneybag:", ":yen:", ":dollar:", ":pound:", ":euro:", ":credit_card:", ":money_with_wings:", ":calling:", ":e-mail:", ":inbox_tray:", ":outbox_tray:", ":envelope:", ":email:", ":incoming_envelope:", ":postal_horn:", ":mailbox:", ":mailbox_closed:", ":mailbox_with_mail:", ":mailbox_with_no_mail:", ":postbox:", ":pencil:", ":page_facing_up:", ":page_with_curl:", ":bookmark_tabs:", ":bar_chart:", ":chart_with_upwards_trend:", ":chart_with_downwards_trend:", ":scroll:", ":clipboard:", ":date:", ":calendar:", ":card_index:", ":file_folder:", ":open_file_folder:", ":scissors:", ":pushpin:", ":paperclip:", ":black_nib:", ":pencil2:", ":straight_ruler:", ":triangular_ruler:", ":closed_book:", ":green_book:", ":blue_book:", ":orange_book:", ":notebook:", ":notebook_with_decorative_cover:", ":ledger:", ":books:", ":book:", ":bookmark:", ":name_badge:", ":microscope:", ":telescope:", ":newspaper:", ":art:", ":clapper:", ":microphone:", ":headphones:", ":musical_score:", ":musical_note:", ":notes:", ":musical_keyboard:", ":violin:", ":trumpet:", ":saxophone:", ":guitar:", ":space_invader:", ":video_game:", ":black_joker:", ":flower_playing_cards:", ":mahjong:", ":game_die:", ":dart:", ":football:", ":basketball:", ":soccer:", ":baseball:", ":tennis:", ":8ball:", ":rugby_football:", ":bowling:", ":golf:", ":mountain_bicyclist:", ":bicyclist:", ":checkered_flag:", ":horse_racing:", ":trophy:", ":ski:", ":snowboarder:", ":swimmer:", ":surfer:", ":fishing_pole_and_fish:", ":coffee:", ":tea:", ":sake:", ":baby_bottle:", ":beer:", ":beers:", ":cocktail:", ":tropical_drink:", ":wine_glass:", ":fork_and_knife:", ":pizza:", ":hamburger:", ":fries:", ":poultry_leg:", ":meat_on_bone:", ":spaghetti:", ":curry:", ":fried_shrimp:", ":bento:", ":sushi:", ":fish_cake:", ":rice_ball:", ":rice_cracker:", ":rice:", ":ramen:", ":stew:", ":oden:", ":dango:", ":egg:", ":bread:", ":doughnut:", ":custard:", ":icecream:", ":ice_cream:", ":shaved_ice:", ":birthday:", ":cake:", ":cookie:", ":chocolate_bar:", ":candy:", ":lollipop:", ":honey_pot:", ":apple:", ":green_apple:", ":tangerine:", ":lemon:", ":cherries:", ":grapes:", ":watermelon:", ":strawberry:", ":peach:", ":melon:", ":banana:", ":pear:", ":pineapple:", ":sweet_potato:", ":eggplant:", ":tomato:", ":corn:"
	};
	
	static final String[] EMOTICONS_SET_4 = {
		":house:", ":house_with_garden:", ":school:", ":office:", ":post_office:", ":hospital:", ":bank:", ":convenience_store:", ":love_hotel:", ":hotel:", ":wedding:", ":church:", ":department_store:", ":european_post_office:", ":city_sunrise:", ":city_sunset:", ":japanese_castle:", ":european_castle:", ":tent:", ":factory:", ":tokyo_tower:", ":japan:", ":mount_fuji:", ":sunrise_over_mountains:", ":sunrise:", ":stars:", ":statue_of_liberty:", ":bridge_at_night:", ":carousel_horse:", ":ferris_wheel:", ":fountain:", ":roller_coaster:", ":ship:", ":boat:", ":speedboat:", ":rowboat:", ":anchor:", ":rocket:", ":airplane:", ":seat:", ":helicopter:", ":steam_locomotive:", ":tram:", ":station:", ":mountain_railway:", ":train2:", ":bullettrain_side:", ":bullettrain_front:", ":light_rail:", ":metro:", ":monorail:", ":railway_car:", ":trolleybus:", ":bus:", ":oncoming_bus:", ":blue_car:", ":oncoming_automobile:", ":car:", ":taxi:", ":oncoming_taxi:", ":articulated_lorry:", ":truck:", ":rotating_light:", ":police_car:", ":oncoming_police_car:", ":fire_engine:", ":ambulance:", ":minibus:", ":bike:", ":aerial_tramway:", ":suspension_railway:", ":mountain_cableway:", ":tractor:", ":barber:", ":busstop:", ":ticket:", ":vertical_traffic_light:", ":traffic_light:", ":warning:", ":construction:", ":beginner:", ":fuelpump:", ":izakaya_lantern:", ":slot_machine:", ":hotsprings:", ":moyai:", ":circus_tent:", ":performing_arts:", ":round_pushpin:", ":triangular_flag_on_post:", ":jp:", ":kr:", ":de:", ":cn:", ":us:", ":fr:", ":es:", ":it:", ":ru:", ":uk:"
	};
	
	static final String[] EMOTICONS_SET_5 = {
		":1:", ":2:", ":3:", ":4:", ":5:", ":6:", ":7:", ":8:", ":9:", ":0:", ":keycap_ten:", ":1234:", ":hash:", ":symbols:", ":arrow_up:", ":arrow_down:", ":arrow_left:", ":arrow_right:", ":capital_abcd:", ":abcd:", ":abc:", ":arrow_upper_right:", ":arrow_upper_left:", ":arrow_lower_right:", ":arrow_lower_left:", ":left_right_arrow:", ":arrow_up_down:", ":arrows_counterclockwise:", ":arrow_backward:", ":arrow_forward:", ":arrow_up_small:", ":arrow_down_small:", ":leftwards_arrow_with_hook:", ":arrow_right_hook:", ":information_source:", ":rewind:", ":fast_forward:", ":arrow_double_up:", ":arrow_double_down:", ":arrow_heading_down:", ":arrow_heading_up:", ":ok:", ":twisted_rightwards_arrows:", ":repeat:", ":repeat_one:", ":new:", ":up:", ":cool:", ":free:", ":ng:", ":signal_strength:", ":cinema:", ":koko:", ":u6307:", ":u7a7a:", ":u6e80:", ":u5408:", ":u7981:", ":ideograph_advantage:", ":u5272:", ":u55b6:", ":u6709:", ":u7121:", ":restroom:", ":mens:", ":womens:", ":baby_symbol:", ":wc:", ":potable_water:", ":put_litter_in_its_place:", ":parking:", ":wheelchair:", ":no_smoking:", ":u6708:", ":u7533:", ":sa:", ":m:", ":passport_control:", ":baggage_claim:", ":left_luggage:", ":customs:", ":accept:", ":secret:", ":congratulations:", ":cl:", ":sos:", ":id:", ":no_entry_sign:", ":underage:", ":no_mobile_phones:", ":do_not_litter:", ":non-potable_water:", ":no_bicycles:", ":no_pedestrians:", ":children_crossing:", ":no_entry:", ":eight_spoked_asterisk:", ":negative_squared_cross_mark:", ":white_check_mark:", ":eight_pointed_black_star:", ":heart_decoration:", ":vs:", ":vibration_mode:", ":mobile_phone_off:", ":a:", ":b:", ":ab:", ":o2:", ":diamond_shape_with_a_dot_inside:", ":loop:", ":recycle:", ":aries:", ":taurus:", ":gemini:", ":cancer:", ":leo:", ":virgo:", ":libra:", ":scorpius:", ":sagittarius:", ":capricorn:", ":aquarius:", ":pisces:", ":ophiuchus:", ":six_pointed_star:", ":atm:", ":chart:", ":heavy_dollar_sign:", ":currency_exchange:", ":copyright:", ":registered:", ":tm:", ":part_alternation_mark:", ":wavy_dash:", ":top:", ":end:", ":on:", ":soon:", ":x:", ":o:", ":heavy_exclamation_mark:", ":exclamation:", ":question:", ":arrows_clockwise:", ":clock12:", ":clock1230:", ":clock1:", ":clock130:", ":clock2:", ":clock230:", ":clock3:", ":clock330:", ":clock4:", ":clock430:", ":clock5:", ":clock530:", ":clock6:", ":clock7:", ":clock8:", ":clock9:", ":clock10:", ":clock11:", ":clock630:", ":clock730:", ":clock830:", ":clock930:", ":clock1030:", ":clock1130:", ":heavy_multiplication_x:", ":heavy_plus_sign:", ":heavy_minus_sign:", ":heavy_division_sign:", ":spades:", ":hearts:", ":clubs:", ":diamonds:", ":white_flower:", ":100:", ":heavy_check_mark:", ":ballot_box_with_check:", ":radio_button:", ":link:", ":curly_loop:", ":trident:", ":black_square_button:", ":white_square_button:", ":black_square:", ":small_red_triangle:", ":white_square:", ":black_circle:", ":white_circle:", ":red_circle:", ":large_blue_circle:", ":small_red_triangle_down:", ":large_orange_diamond:", ":large_blue_diamond:", ":small_orange_diamond:", ":small_blue_diamond:"
	};
	
	/**
	 * Built with an anonymous ArrayList subclass whose instance initializer adds the five sets in
	 * order, so index 0 is EMOTICONS_SET_1 and index 4 is EMOTICONS_SET_5. Static fields are
	 * initialised in textual order, so the arrays must stay declared above this field; moved below
	 * it, the initializer would run first and add five nulls. The final modifier fixes only the
	 * reference, so the list itself can still be changed at run time.
	 */
	static final ArrayList<String[]> EMOTICONS_SETS = new ArrayList<String[]>() {
		{
			add(EMOTICONS_SET_1);
			add(EMOTICONS_SET_2);
			add(EMOTICONS_SET_3);
			add(EMOTICONS_SET_4);
			add(EMOTICONS_SET_5);
		}
	};
	
}
