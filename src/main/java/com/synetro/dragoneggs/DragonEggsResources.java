/*
 * Holds the game's user-facing strings as public static fields. Nothing here assigns them, so each
 * field stays null until other code sets it, and readers get whatever value is current.
 * DragonEggsFragmentActivity reads several of them directly as dialog titles, messages and button
 * labels.
 */
package com.synetro.dragoneggs;

import unnamed.BaseResources;

public class DragonEggsResources extends BaseResources
{
    /**
     * Used as the title of the no-compass dialog in registerSensors.
     */
    public static String warning;
    /**
     * set_your_compass and compass_instruction are the title and text of the compass video dialog
     * that registerSensors shows when a magnetometer exists.
     */
    public static String set_your_compass;
    public static String compass_instruction;
    /**
     * what_a_find, old_rusty_compass, next and turn_off_help make up the first-run help dialog in
     * initScreen; tips_disabled and may_turn_tips_again form the confirmation shown by
     * showTipsDisabled.
     */
    public static String what_a_find;
    public static String old_rusty_compass;
    public static String next;
    public static String turn_off_help;
    public static String tips_disabled;
    public static String may_turn_tips_again;
    /**
     * Title of the dialog shown when location settings cannot be changed; location_settings_na is
     * the message text of that dialog and is also used by onActivityResult.
     */
    public static String error_of_setting;
    public static String insufficient_permissions;
    public static String location_settings_na;
    public static String doesnot_have_compass;
    public static String arrrgh;
    public static String arrow_seize_up;
    public static String rusty_compass_got_stuck;
    public static String pointer_come_off;
    /**
     * initScreen passes these four to TokenStore.saveMessages in this order, and the feed popup picks
     * its message by that index.
     */
    public static String dont_forget_feed;
    public static String hungry_dragon;
    public static String starving_dragon;
    /**
     * Also the message of the dialog shown for each overdue dragon that the popup receiver
     * removes.
     */
    public static String bad_lord;
    public static String search_mode;
    public static String choose_a_dragon;
    public static String egg_not_found;
    public static String distance;
    public static String play;
    public static String do_not_have_dragons;
    public static String too_far;
    public static String try_again;
    public static String access_error;
    public static String congratulations;
    public static String dragons_in_dungeon;
    public static String your_dungeon;
    /**
     * Label of the primary button of the hungry-dragon popup, which opens the dungeon screen.
     */
    public static String in_the_dungeon;
    public static String i_am;
    public static String i_eat_only;
    public static String i_am_hungry;
    public static String found_first_dragon;
    public static String description;
    public static String new_dragon_found;
    public static String dragon_egg;
    public static String lost_flock;
    public static String lost_dragon_egg;
    public static String use_cam_for_fun;
    public static String about_to_leave;
    public static String give_up_searching;
    /**
     * Serves as both the title and the confirm button of the Back confirmation shown while a
     * HunterFragment is the listener.
     */
    public static String give_up;
    public static String untouched_pasture;
    public static String forgotten_garden;
    public static String bird_colony;
    public static String fish_feast;
    public static String birds;
    public static String fish;
    public static String meat;
    public static String herbs_greens;
    public static String fruits_vegetables;
    public static String nutrition;
    public static String fire;
    public static String air;
    public static String earth;
    public static String acid;
    public static String radiation;
    public static String water;
    public static String elements_of_attack;
    public static String health;
    public static String hour;
    public static String stamina;
    public static String protection_from_elements;
    public static String search_for_artifacts;
    public static String very_good_lord;
    public static String search_window;
    public static String go_search_again;
    public static String places_compas_indicate;
    public static String list_of_places;
    public static String geo_position_not_found;
    public static String feeding_places;
    public static String help;
    public static String my_dragons;
    public static String more;
    public static String searching_geo_position;
}
