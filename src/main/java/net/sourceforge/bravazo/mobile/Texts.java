/*
 * Holds the program's user-visible strings in public static fields and fills them from UTF-8
 * resource files bundled under /languages. init reads languages.dat into the parallel langCodes
 * and langNames lists, then runs loadLanguage and commitLanguage for index 0. Switching language
 * takes two steps. loadLanguage reads a whole .lang.dat file into the shared texts vector and
 * records its index in newLanguage. Only commitLanguage copies those lines into the fields by
 * position and makes that index current. getObjects reads the matching .obj.dat lines for the
 * current or the first language through the same line reader, getTexts.
 */
package net.sourceforge.bravazo.mobile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UTFDataFormatException;
import java.util.Vector;

/**
 * Every public String field below stays null until commitLanguage first runs, normally through
 * init. After that, each field holds one line of the active language file. Which line it gets is
 * fixed by the field's position in the assignment sequence of commitLanguage, not by where it is
 * declared here.
 */
public class Texts
{
       // komandas
        public static String CMD_BACK                       ;
        public static String CMD_EXIT                       ;
        public static String CMD_LOCK                       ;
        public static String CMD_SAVE                       ;
        public static String CMD_OK                         ;
        public static String CMD_CANCEL                     ;
        public static String CMD_DELETE                     ;
        public static String CMD_DELETE_MARKED              ;
        public static String CMD_MARK                       ;
        public static String CMD_DETAILS                    ;
        public static String CMD_NAVIGATE                   ;
        public static String CMD_SEND                       ;
        public static String CMD_SEND_MARKED                ;
        public static String CMD_EDIT                       ;
        public static String CMD_PERMIT                     ;
        public static String CMD_PERMIT_ALL                 ;
        public static String CMD_REVOKE                     ;
        public static String CMD_REVOKE_ALL                 ;
        public static String CMD_STOP_MARKED                ;
        public static String CMD_STOP_ALL                   ;
        public static String CMD_ACTIVATION                 ;
        public static String CMD_YES                        ;
        public static String CMD_NO                         ;
        public static String CMD_PROFILE                    ;
        public static String CMD_MAP_SHOW_COORDINATES       ;
        public static String CMD_MAP_HIDE_COORDINATES       ;
        public static String CMD_MAP_SHOW_WINDOWS           ;
        public static String CMD_MAP_HIDE_WINDOWS           ;
        public static String CMD_MAP_START_TRACK_RECORDING  ;
        public static String CMD_MAP_STOP_TRACK_RECORDING   ;
        public static String TRACK_ACTUAL                   ;
        public static String TRACK_CLICK                    ;
        public static String UNI_DISTANCE                   ;
        public static String UNI_DISTANCE_SHORT             ;
        public static String UNI_SPEED                      ;
        public static String UNI_ELEVATION                  ;
        public static String UNI_POSITION                   ;
        public static String UNI_LATITUDE                   ;
        public static String UNI_LONGITUDE                  ;
        public static String UNI_ALTITUDE                   ;
        public static String UNI_AZIMUTH                    ;
        public static String UNI_AZIMUTH_SHORT              ;
        public static String UNI_ZOOM                       ;
        public static String UNI_EMPTY                      ;
        public static String UNI_ERROR                      ;
        public static String UNI_WARNING                    ;
        public static String UNI_NONE                       ;
        public static String UNI_COURSE                     ;
        public static String UNI_LENGTH                     ;
        public static String UNI_WAYPOINT                   ;
        public static String UNI_TRACK                      ;
        public static String UNI_LABEL                      ;
        public static String UNI_LEGEND                     ;
        public static String UNI_TIME                       ;
        public static String UNI_LEVEL                      ;
        public static String UNI_UNKNOWN                    ;
        public static String UNI_LINE                       ;
        public static String UNI_AREA                       ;
        public static String UNI_BEGIN                      ;
        public static String UNI_END                        ;
        public static String REC_POINTS_COUNT               ;
        public static String REC_TR_RECORDING               ;
        public static String REC_INS_TR_NAME                ;
        public static String REC_START_TIME                 ;
        public static String REC_STOP_TIME                  ;
        public static String NAVI_AZIM_TO_TARGET            ;
        public static String NAVI_DIST_TO_TARGET            ;
        public static String UNITS_SECONDS                  ;
        public static String UNITS_METERS                   ;
        public static String UNITS_YARDS                    ;
        public static String UNITS_FOOTS                    ;
        public static String UNITS_M_S                      ;
        public static String UNITS_KM_H                     ;
        public static String UNITS_MPH                      ;
        public static String UNITS_KNOTS                    ;
        public static String UNITS_DEG                      ;
        public static String UNITS_MIN                      ;
        public static String UNITS_SEC                      ;

        /**
         * ERR_BAD_INPUT is assigned at index 78 in commitLanguage, which is the 79th kept line of
         * a .lang.dat file. CMD_BACK takes index 0, and each assignment before it advances the
         * index by one.
         */
        public static String ERR_BAD_INPUT                  ;
        public static String ERR_LNG_LOAD_FAILED            ;
        public static String ERR_DEL_MAP_FORBID             ;
        public static String ERR_MARK_MAP_FORBID            ;
        public static String ERR_LARGE_NUMBER               ;
        public static String ERR_GPS_UNAVAILABLE            ;
        public static String ERR_NO_TRACK_PROFILE           ;
        
        /**
         * MENU_MAP takes index 85, right after ERR_NO_TRACK_PROFILE at 84, so the menu texts
         * follow the seven error texts directly in each language file.
         */
        public static String        MENU_MAP                ;
        public static String        MENU_MANAGER            ;
        public static String        MENU_FINDER             ;
        public static String        MENU_SETTINGS           ;
        public static String        MENU_INFO               ;
        public static String        LOCK_LOCKED             ;
        public static String        LOCK_PRESS_OK           ;
        public static String        LOCK_PRESS_STAR_AND_OK  ;
        public static String LOCK_KEYBOARD_LOCKED  ;
        public static String LOCK_KEYBOARD_UNLOCKED ;

        public static String        MENU_VIEW               ;
        public static String        MENU_SET_DISPLAY        ;
        public static String        MENU_VIEW_POSITION      ;
        public static String        MENU_TRACE              ;
        public static String        MENU_STOP_TRACING       ;
        public static String        MENU_PERMISSION_TO_TRACE_ME;
        public static String        MENU_CONNECT            ;
        public static String        MENU_DISCONNECT         ;
        public static String        MENU_TRACED_DEVICES     ;
        public static String        MENU_TRACING            ;
        public static String        MENU_TRACED_OBJECT      ;
        public static String        MENU_PERMISSIONS        ;
        public static String        MENU_TRACER_LOGIN       ;
        public static String        MENU_WAYPOINTS          ;
        public static String        MENU_TRACKS             ;
        public static String        MENU_MAPS               ;
        public static String        MENU_RECEIVE_DATA       ;
        public static String        MENU_FORMAT_ALL_DATA    ;
        public static String        MENU_LIST_EDIT_WAYPOINT ;
        public static String        MENU_LIST_EDIT_TRACK    ;
        public static String        MENU_LIST_EDIT_MAP      ;
        public static String        MENU_LIST_FULL_NAME     ;
        public static String        MENU_LIST_ZOOM_LEVELS   ;
        public static String        MENU_LIST_MAP_INDEXED   ;
        public static String        MENU_LIST_BOUNDARIES    ;
        public static String        MENU_LIST_MAP_PAGE_SIZE ;
        public static String        MENU_LIST_FILE_SIZE     ;
        public static String        MENU_LIST_STORAGE       ;
        public static String        MENU_LIST_RMS           ;
        public static String        MENU_LIST_JAR           ;

        /**
         * FINDER_SEARCH_BY_NAME takes index 125, following MENU_LIST_JAR at 124.
         */
        public static String FINDER_SEARCH_BY_NAME      ;
        public static String FINDER_SEARCH_BY_DISTANCE  ;
        public static String FINDER_DISTANCE            ;
        public static String FINDER_GROUPS              ;
        public static String FINDER_TYPE_RESTRICTION    ;
        public static String FINDER_ONLY_SOME_OF_TYPES  ;
        public static String FINDER_NO_MAP_ACTIVE       ;
        public static String FINDER_MUST_ACTIVE_MAP     ;
        public static String FINDER_NOTHING_FOUND       ;
        public static String FINDER_INPUT_TO_SPECIFIC   ;
        public static String FINDER_RESULTS             ;

        /**
         * MENU_VIEW_POINTS takes index 136, directly after FINDER_RESULTS at 135.
         */
        public static String MENU_VIEW_POINTS           ;
        public static String MENU_VIEW_POI_GROUPS       ;
        public static String MENU_LANGUAGES             ;
        public static String MENU_DISPLAY_SETTING       ;
        public static String MENU_UNITS                 ;
        public static String MENU_SERVER_SETTING        ;
        public static String MENU_GPS_SETTING           ;
        public static String MENU_SIMULATOR_SETTING     ;

        /**
         * MENU_POIGROUP_CITY takes index 144, and the eight group names occupy indexes 144 through
         * 151.
         */
        public static String MENU_POIGROUP_CITY         ;
        public static String MENU_POIGROUP_MEAL         ;
        public static String MENU_POIGROUP_ACCOMMODATION;
        public static String MENU_POIGROUP_SERVICES     ;
        public static String MENU_POIGROUP_TRANSPORT    ;
        public static String MENU_POIGROUP_SIGHTSEEINGS ;
        public static String MENU_POIGROUP_STREET_NAMES ;
        public static String MENU_POIGROUP_OTHER_OBJECTS;

        public static String MENU_FONT                  ;
        public static String MENU_FONT_SMALL            ;
        public static String MENU_FONT_MEDIUM           ;
        public static String MENU_FONT_LARGE            ;

        public static String MENU_POLYGON_MODE          ;
        public static String MENU_POLYGON_FILL          ;
        public static String MENU_POLYGON_BORDER        ;

        public static String MENU_POLYLINE_MODE         ;
        public static String MENU_POLYLINE_ONLY_SLIM    ;
        public static String MENU_POLYLINE_BOLD_ALLOWED ;

        public static String MENU_DISPLAY_MODE          ;
        public static String MENU_DISPLAY_MODE_DAY      ;
        public static String MENU_DISPLAY_MODE_NIGHT    ;

        public static String MENU_CACHE                 ;
        public static String MENU_USE_CACHE             ;

        public static String MENU_POSITION_PREFIX       ;
        public static String MENU_PREFIX_CHAR           ;
        public static String MENU_PREFIX_SIGN           ;

        /**
         * MENU_SERVER_CONNECT takes index 170, and the twelve server texts run through index 181.
         */
        public static String MENU_SERVER_CONNECT        ;
        public static String MENU_SERVER_LOGIN          ;
        public static String MENU_SERVER_PASSWORD       ;
        public static String MENU_SERVER_INTERVAL       ;
        public static String MENU_SERVER_SERVER         ;
        public static String MENU_SERVER_PORT           ;
        public static String MENU_SERVER_PARKING        ;
        public static String MENU_SERVER_ACTUAL_POSITION;
        public static String MENU_SERVER_TRACKING       ;
        public static String MENU_SERVER_POSITION       ;
        public static String MENU_SERVER_LAG            ;
        public static String MENU_SERVER_TRIGGER_DISTANCE;

        /**
         * MENU_GPS_TYPE takes index 182, and the eight GPS texts run through index 189, before
         * MENU_SIMULATOR_RADIUS at 190.
         */
        public static String MENU_GPS_TYPE              ;
        public static String MENU_GPS_NONE              ;
        public static String MENU_GPS_SIMULATOR         ;
        public static String MENU_GPS_LAPI              ;
        public static String MENU_GPS_BLUETOOTH         ;
        public static String MENU_GPS_SERIAL            ;
        public static String MENU_GPS_PORT              ;
        public static String MENU_GPS_USER_POS          ;

        public static String MENU_SIMULATOR_RADIUS      ;

        public static String MENU_BT_CONNECT_TO_GPS     ;
        public static String MENU_BT_ACTIVATE_SERVER    ;
        
        public static String MENU_BT_CONNECT_AS_CLIENT;
        
        /**
         * MENU_INFO_SUN takes index 194, after the three MENU_BT_ texts at 191 to 193.
         */
        public static String MENU_INFO_SUN              ;
        public static String MENU_INFO_MOON             ;
        public static String MENU_INFO_COMPASS          ;

        public static String SUN_MOON_POSITION          ;
        public static String SUN_MOON_RISE_SET          ;
        public static String SUN_MOON_TWILIGHTS         ;
        public static String SUN_MOON_TW_CIVIL          ;
        public static String SUN_MOON_TW_NAUTICAL       ;
        public static String SUN_MOON_TW_ASTRONOMICAL   ;
        public static String SUN_MOON_RISE              ;
        public static String SUN_MOON_TRANSIT           ;
        public static String SUN_MOON_SET               ;
        public static String SUN_MOON_YESTERDAY         ;
        public static String SUN_MOON_TOMORROW          ;
        public static String SUN_MOON_NOT_VISIBLE_1_2   ;
        public static String SUN_MOON_NOT_VISIBLE_2_2   ;

        public static String COMPASS_NORTH_SIGN         ;
        public static String COMPASS_SOUTH_SIGN         ;
        public static String COMPASS_WEST_SIGN          ;
        public static String COMPASS_EAST_SIGN          ;

        /**
         * MOON_PHASE_DARK takes index 214, and the eight phase names fill indexes 214 through 221.
         */
        public static String MOON_PHASE_DARK            ;
        public static String MOON_PHASE_WAX_CRES        ;
        public static String MOON_PHASE_FIRST_Q         ;
        public static String MOON_PHASE_WAX_GIB         ;
        public static String MOON_PHASE_FULL            ;
        public static String MOON_PHASE_WAN_GIB         ;
        public static String MOON_PHASE_THIRD_Q         ;
        public static String MOON_PHASE_WAN_CRES        ;

        /**
         * NO_ERROR takes index 222, and the error and status group from here runs through
         * TE_NOT_UTF at 250.
         */
        public static String NO_ERROR                            ;
        public static String UNKNOWN_ERROR                       ;
        public static String SSE_EXIST                           ;
        public static String SSE_INVALID_OBJECT                  ;
        public static String SSE_OUT_OF_MEMORY                   ;
        public static String SSE_WRITE_ERROR                     ;
        public static String SSE_READ_ERROR                      ;
        public static String CE_DATA_MISSING                     ;
        public static String CE_VS_ERROR                         ;
        public static String CE_WRITE_ERROR                      ;
        public static String CE_READ_ERROR                       ;
        public static String TRE_CONTAINS_DATA                   ;
        public static String TRE_WORKING                         ;
        public static String TRE_RS_FAULT                        ;
        public static String TRE_BUFFER_FAULT                    ;
        public static String TRE_NO_DATA                         ;
        public static String GPE_CAN_NOT_INIT                    ;
        public static String GPE_MISSING_SYSTEM_SUPPORT          ;
        public static String GPE_COM_TIMEOUT                     ;
        public static String GPE_COM_INPUT_ERROR                 ;
        public static String GPE_COM_HALTED                      ;
        public static String FORMATTING_DEL_DATA                 ;
        public static String FORMATTING_QUESTION                 ;
        public static String LNG_INFO                            ;
        public static String LNG_RESTART                         ;
        public static String LNG_OBJECT_ERR                      ;
        public static String TE_FILE_NOT_FOUND                   ;
        public static String TE_LANGUAGE_FILE_ERROR              ;
        public static String TE_NOT_UTF                          ;

        /**
         * BT_WAITING_FOR takes index 251, and BT_DISCONN_DEV closes the list at index 258, the
         * last of the 259 phrases.
         */
        public static String BT_WAITING_FOR                      ;
        public static String BT_SEARCHING_FOR                    ;
        public static String BT_NO_DEV                           ;
        public static String BT_CONNECT_SERVER                   ;
        public static String BT_SENDING_DATA                     ;
        public static String BT_CONNECTED_TO                     ;
        public static String BT_DISCONN_FROM                     ;
        public static String BT_DISCONN_DEV                      ;

    /**
     * Staging vector between the two language steps. loadLanguage replaces it with the lines of a
     * freshly read file, and commitLanguage copies from it and then clears it to null. getTexts
     * declares a local of the same name, so getTexts itself never touches this field.
     */
    private static Vector texts;                                               
    /**
     * Index of the language whose file passed the count check in loadLanguage but has not been
     * committed yet. commitLanguage copies it into actualLanguage.
     */
    private static int newLanguage;
    /**
     * Must equal the number of assignments in commitLanguage, which is 259: CMD_BACK at index 0
     * through BT_DISCONN_DEV at 258. Adding a phrase needs a new field, an assignment at the
     * matching position, a higher count here and a new line in every .lang.dat file. A file with
     * any other number of kept lines is rejected by loadLanguage.
     */
    private static final int PHRASES_COUNT = 259;
    /**
     * The prefix is tested on the untrimmed line. A line beginning "#" is skipped, but one with
     * spaces before the "#" is kept as an ordinary text line.
     */
    private static final String INPUT_COMMENT = "#";

    /**
     * Parallel lists filled only from languages.dat. Element i of langCodes is the file-name
     * prefix for language i, and element i of langNames is its display name. That shared index is
     * the value loadLanguage and getObjects take.
     */
    public static Vector langNames, langCodes;

    /**
     * Index of the committed language, read by getObjects. As a static int it is 0 until
     * commitLanguage sets it.
     */
    private static int actualLanguage;

    /**
     * Cached Class object used to look up resources. It is null until the first getTexts call
     * fills it through classForName, and every later call reuses it.
     */
    private static Class textsClass;
    /**
      * Ielādē norādīto valodu
      *
      * @param lang Valodas indekss
      * @exception TextsException Valodas faila struktūras kļūda
    */
    public static void loadLanguage(int lang) throws TextsException {
        // Requires langCodes to be filled by init. An index outside the list makes
        // Vector.elementAt throw ArrayIndexOutOfBoundsException, which is unchecked and is not
        // turned into a TextsException. For example, if element 1 of langCodes is "en", the
        // resource read is "/languages/en.lang.dat".
        String file = (String)langCodes.elementAt(lang);
        // If getTexts throws, the field keeps whatever it held before. On success the field is
        // replaced before the count check runs, so a rejected file still sits in texts afterwards.
        texts = getTexts("/languages/" + file + ".lang.dat", false);
        // A file with, say, 258 kept lines fails here with LANG_ERROR. In that case newLanguage,
        // actualLanguage and all public fields keep their earlier values, because nothing is
        // copied until commitLanguage.
        if (texts.size() != PHRASES_COUNT) throw new TextsException(TextsException.LANG_ERROR);
        // Reached only when the line count matches, so newLanguage always names a language whose
        // file had exactly PHRASES_COUNT kept lines.
        newLanguage = lang;
    }

    /**
      * Ielādētos tekstus piešķir laukiem un jauno valodu padara par aktuālo
    */
    public static void commitLanguage()
    {
      // Precondition: loadLanguage succeeded since the last commit. The index switches before the
      // fields are copied, so actualLanguage and the field contents refer to the same language
      // once this method returns.
      actualLanguage = newLanguage;
      // i walks the staged vector from 0 to 258 in step with the assignment order below. Swapping
      // two assignment lines swaps which file line each field receives, even though the count
      // check would still pass.
      int i=0;
      // komandas
        CMD_BACK                        = (String)texts.elementAt(i++);
        CMD_EXIT                        = (String)texts.elementAt(i++);
        CMD_LOCK                        = (String)texts.elementAt(i++);
        CMD_SAVE                        = (String)texts.elementAt(i++);
        CMD_OK                          = (String)texts.elementAt(i++);
        CMD_CANCEL                      = (String)texts.elementAt(i++);
        CMD_DELETE                      = (String)texts.elementAt(i++);
        CMD_DELETE_MARKED               = (String)texts.elementAt(i++);
        CMD_MARK                        = (String)texts.elementAt(i++);
        CMD_DETAILS                     = (String)texts.elementAt(i++);
        CMD_NAVIGATE                    = (String)texts.elementAt(i++);
        CMD_SEND                        = (String)texts.elementAt(i++);
        CMD_SEND_MARKED                 = (String)texts.elementAt(i++);
        CMD_EDIT                        = (String)texts.elementAt(i++);
        CMD_PERMIT                      = (String)texts.elementAt(i++);
        CMD_PERMIT_ALL                  = (String)texts.elementAt(i++);
        CMD_REVOKE                      = (String)texts.elementAt(i++);
        CMD_REVOKE_ALL                  = (String)texts.elementAt(i++);
        CMD_STOP_MARKED                 = (String)texts.elementAt(i++);
        CMD_STOP_ALL                    = (String)texts.elementAt(i++);
        CMD_ACTIVATION                  = (String)texts.elementAt(i++);
        CMD_YES                         = (String)texts.elementAt(i++);
        CMD_NO                          = (String)texts.elementAt(i++);
        CMD_PROFILE                     = (String)texts.elementAt(i++);
        CMD_MAP_SHOW_COORDINATES        = (String)texts.elementAt(i++);
        CMD_MAP_HIDE_COORDINATES        = (String)texts.elementAt(i++);
        CMD_MAP_SHOW_WINDOWS            = (String)texts.elementAt(i++);
        CMD_MAP_HIDE_WINDOWS            = (String)texts.elementAt(i++);
        CMD_MAP_START_TRACK_RECORDING   = (String)texts.elementAt(i++);
        CMD_MAP_STOP_TRACK_RECORDING    = (String)texts.elementAt(i++);
        TRACK_ACTUAL                    = (String)texts.elementAt(i++);
        TRACK_CLICK                     = (String)texts.elementAt(i++);
        UNI_DISTANCE                    = (String)texts.elementAt(i++);
        UNI_DISTANCE_SHORT              = (String)texts.elementAt(i++);
        UNI_SPEED                       = (String)texts.elementAt(i++);
        UNI_ELEVATION                   = (String)texts.elementAt(i++);
        UNI_POSITION                    = (String)texts.elementAt(i++);
        UNI_LATITUDE                    = (String)texts.elementAt(i++);
        UNI_LONGITUDE                   = (String)texts.elementAt(i++);
        UNI_ALTITUDE                    = (String)texts.elementAt(i++);
        UNI_AZIMUTH                     = (String)texts.elementAt(i++);
        UNI_AZIMUTH_SHORT               = (String)texts.elementAt(i++);
        UNI_ZOOM                        = (String)texts.elementAt(i++);
        UNI_EMPTY                       = (String)texts.elementAt(i++);
        UNI_ERROR                       = (String)texts.elementAt(i++);
        UNI_WARNING                     = (String)texts.elementAt(i++);
        UNI_NONE                        = (String)texts.elementAt(i++);
        UNI_COURSE                      = (String)texts.elementAt(i++);
        UNI_LENGTH                      = (String)texts.elementAt(i++);
        UNI_WAYPOINT                    = (String)texts.elementAt(i++);
        UNI_TRACK                       = (String)texts.elementAt(i++);
        UNI_LABEL                       = (String)texts.elementAt(i++);
        UNI_LEGEND                      = (String)texts.elementAt(i++);
        UNI_TIME                        = (String)texts.elementAt(i++);
        UNI_LEVEL                       = (String)texts.elementAt(i++);
        UNI_UNKNOWN                     = (String)texts.elementAt(i++);
        UNI_LINE                        = (String)texts.elementAt(i++);
        UNI_AREA                        = (String)texts.elementAt(i++);
        UNI_BEGIN                       = (String)texts.elementAt(i++);
        UNI_END                         = (String)texts.elementAt(i++);
        REC_POINTS_COUNT                = (String)texts.elementAt(i++);
        REC_TR_RECORDING                = (String)texts.elementAt(i++);
        REC_INS_TR_NAME                 = (String)texts.elementAt(i++);
        REC_START_TIME                  = (String)texts.elementAt(i++);
        REC_STOP_TIME                   = (String)texts.elementAt(i++);
        NAVI_AZIM_TO_TARGET             = (String)texts.elementAt(i++);
        NAVI_DIST_TO_TARGET             = (String)texts.elementAt(i++);
        UNITS_SECONDS                   = (String)texts.elementAt(i++);
        UNITS_METERS                    = (String)texts.elementAt(i++);
        UNITS_YARDS                     = (String)texts.elementAt(i++);
        UNITS_FOOTS                     = (String)texts.elementAt(i++);
        UNITS_M_S                       = (String)texts.elementAt(i++);
        UNITS_KM_H                      = (String)texts.elementAt(i++);
        UNITS_MPH                       = (String)texts.elementAt(i++);
        UNITS_KNOTS                     = (String)texts.elementAt(i++);
        UNITS_DEG                       = (String)texts.elementAt(i++);
        UNITS_MIN                       = (String)texts.elementAt(i++);
        UNITS_SEC                       = (String)texts.elementAt(i++);
        ERR_BAD_INPUT                   = (String)texts.elementAt(i++);
        ERR_LNG_LOAD_FAILED             = (String)texts.elementAt(i++);
        ERR_DEL_MAP_FORBID              = (String)texts.elementAt(i++);
        ERR_MARK_MAP_FORBID             = (String)texts.elementAt(i++);
        ERR_LARGE_NUMBER                = (String)texts.elementAt(i++);
        ERR_GPS_UNAVAILABLE             = (String)texts.elementAt(i++);
        ERR_NO_TRACK_PROFILE            = (String)texts.elementAt(i++);
        MENU_MAP                        = (String)texts.elementAt(i++);
        MENU_MANAGER                    = (String)texts.elementAt(i++);
        MENU_FINDER                     = (String)texts.elementAt(i++);
        MENU_SETTINGS                   = (String)texts.elementAt(i++);
        MENU_INFO                       = (String)texts.elementAt(i++);
        LOCK_LOCKED                     = (String)texts.elementAt(i++);
        LOCK_PRESS_OK                   = (String)texts.elementAt(i++);
        LOCK_PRESS_STAR_AND_OK          = (String)texts.elementAt(i++);
        LOCK_KEYBOARD_LOCKED            = (String)texts.elementAt(i++);
        LOCK_KEYBOARD_UNLOCKED          = (String)texts.elementAt(i++);
        MENU_VIEW                       = (String)texts.elementAt(i++);
        MENU_SET_DISPLAY                = (String)texts.elementAt(i++);
        MENU_VIEW_POSITION              = (String)texts.elementAt(i++);
        MENU_TRACE                      = (String)texts.elementAt(i++);
        MENU_STOP_TRACING               = (String)texts.elementAt(i++);
        MENU_PERMISSION_TO_TRACE_ME     = (String)texts.elementAt(i++);
        MENU_CONNECT                    = (String)texts.elementAt(i++);
        MENU_DISCONNECT                 = (String)texts.elementAt(i++);
        MENU_TRACED_DEVICES             = (String)texts.elementAt(i++);
        MENU_TRACING                    = (String)texts.elementAt(i++);
        MENU_TRACED_OBJECT              = (String)texts.elementAt(i++);
        MENU_PERMISSIONS                = (String)texts.elementAt(i++);
        MENU_TRACER_LOGIN               = (String)texts.elementAt(i++);
        MENU_WAYPOINTS                  = (String)texts.elementAt(i++);
        MENU_TRACKS                     = (String)texts.elementAt(i++);
        MENU_MAPS                       = (String)texts.elementAt(i++);
        MENU_RECEIVE_DATA               = (String)texts.elementAt(i++);
        MENU_FORMAT_ALL_DATA            = (String)texts.elementAt(i++);
        MENU_LIST_EDIT_WAYPOINT         = (String)texts.elementAt(i++);
        MENU_LIST_EDIT_TRACK            = (String)texts.elementAt(i++);
        MENU_LIST_EDIT_MAP              = (String)texts.elementAt(i++);
        MENU_LIST_FULL_NAME             = (String)texts.elementAt(i++);
        MENU_LIST_ZOOM_LEVELS           = (String)texts.elementAt(i++);
        MENU_LIST_MAP_INDEXED           = (String)texts.elementAt(i++);
        MENU_LIST_BOUNDARIES            = (String)texts.elementAt(i++);
        MENU_LIST_MAP_PAGE_SIZE         = (String)texts.elementAt(i++);
        MENU_LIST_FILE_SIZE             = (String)texts.elementAt(i++);
        MENU_LIST_STORAGE               = (String)texts.elementAt(i++);
        MENU_LIST_RMS                   = (String)texts.elementAt(i++);
        MENU_LIST_JAR                   = (String)texts.elementAt(i++);
        FINDER_SEARCH_BY_NAME           = (String)texts.elementAt(i++);
        FINDER_SEARCH_BY_DISTANCE       = (String)texts.elementAt(i++);
        FINDER_DISTANCE                 = (String)texts.elementAt(i++);
        FINDER_GROUPS                   = (String)texts.elementAt(i++);
        FINDER_TYPE_RESTRICTION         = (String)texts.elementAt(i++);
        FINDER_ONLY_SOME_OF_TYPES       = (String)texts.elementAt(i++);
        FINDER_NO_MAP_ACTIVE            = (String)texts.elementAt(i++);
        FINDER_MUST_ACTIVE_MAP          = (String)texts.elementAt(i++);
        FINDER_NOTHING_FOUND            = (String)texts.elementAt(i++);
        FINDER_INPUT_TO_SPECIFIC        = (String)texts.elementAt(i++);
        FINDER_RESULTS                  = (String)texts.elementAt(i++);
        MENU_VIEW_POINTS                = (String)texts.elementAt(i++);
        MENU_VIEW_POI_GROUPS            = (String)texts.elementAt(i++);
        MENU_LANGUAGES                  = (String)texts.elementAt(i++);
        MENU_DISPLAY_SETTING            = (String)texts.elementAt(i++);
        MENU_UNITS                      = (String)texts.elementAt(i++);
        MENU_SERVER_SETTING             = (String)texts.elementAt(i++);
        MENU_GPS_SETTING                = (String)texts.elementAt(i++);
        MENU_SIMULATOR_SETTING          = (String)texts.elementAt(i++);
        MENU_POIGROUP_CITY              = (String)texts.elementAt(i++);
        MENU_POIGROUP_MEAL              = (String)texts.elementAt(i++);
        MENU_POIGROUP_ACCOMMODATION     = (String)texts.elementAt(i++);
        MENU_POIGROUP_SERVICES          = (String)texts.elementAt(i++);
        MENU_POIGROUP_TRANSPORT         = (String)texts.elementAt(i++);
        MENU_POIGROUP_SIGHTSEEINGS      = (String)texts.elementAt(i++);
        MENU_POIGROUP_STREET_NAMES      = (String)texts.elementAt(i++);
        MENU_POIGROUP_OTHER_OBJECTS     = (String)texts.elementAt(i++);
        MENU_FONT                       = (String)texts.elementAt(i++);
        MENU_FONT_SMALL                 = (String)texts.elementAt(i++);
        MENU_FONT_MEDIUM                = (String)texts.elementAt(i++);
        MENU_FONT_LARGE                 = (String)texts.elementAt(i++);
        MENU_POLYGON_MODE               = (String)texts.elementAt(i++);
        MENU_POLYGON_FILL               = (String)texts.elementAt(i++);
        MENU_POLYGON_BORDER             = (String)texts.elementAt(i++);
        MENU_POLYLINE_MODE              = (String)texts.elementAt(i++);
        MENU_POLYLINE_ONLY_SLIM         = (String)texts.elementAt(i++);
        MENU_POLYLINE_BOLD_ALLOWED      = (String)texts.elementAt(i++);
        MENU_DISPLAY_MODE               = (String)texts.elementAt(i++);
        MENU_DISPLAY_MODE_DAY           = (String)texts.elementAt(i++);
        MENU_DISPLAY_MODE_NIGHT         = (String)texts.elementAt(i++);
        MENU_CACHE                      = (String)texts.elementAt(i++);
        MENU_USE_CACHE                  = (String)texts.elementAt(i++);
        MENU_POSITION_PREFIX            = (String)texts.elementAt(i++);
        MENU_PREFIX_CHAR                = (String)texts.elementAt(i++);
        MENU_PREFIX_SIGN                = (String)texts.elementAt(i++);
        MENU_SERVER_CONNECT             = (String)texts.elementAt(i++);
        MENU_SERVER_LOGIN               = (String)texts.elementAt(i++);
        MENU_SERVER_PASSWORD            = (String)texts.elementAt(i++);
        MENU_SERVER_INTERVAL            = (String)texts.elementAt(i++);
        MENU_SERVER_SERVER              = (String)texts.elementAt(i++);
        MENU_SERVER_PORT                = (String)texts.elementAt(i++);
        MENU_SERVER_PARKING             = (String)texts.elementAt(i++);
        MENU_SERVER_ACTUAL_POSITION     = (String)texts.elementAt(i++);
        MENU_SERVER_TRACKING            = (String)texts.elementAt(i++);
        MENU_SERVER_POSITION            = (String)texts.elementAt(i++);
        MENU_SERVER_LAG                 = (String)texts.elementAt(i++);
        MENU_SERVER_TRIGGER_DISTANCE    = (String)texts.elementAt(i++);
        MENU_GPS_TYPE                   = (String)texts.elementAt(i++);
        MENU_GPS_NONE                   = (String)texts.elementAt(i++);
        MENU_GPS_SIMULATOR              = (String)texts.elementAt(i++);
        MENU_GPS_LAPI                   = (String)texts.elementAt(i++);
        MENU_GPS_BLUETOOTH              = (String)texts.elementAt(i++);
        MENU_GPS_SERIAL                 = (String)texts.elementAt(i++);
        MENU_GPS_PORT                   = (String)texts.elementAt(i++);
        MENU_GPS_USER_POS               = (String)texts.elementAt(i++);
        MENU_SIMULATOR_RADIUS           = (String)texts.elementAt(i++);
        MENU_BT_CONNECT_TO_GPS          = (String)texts.elementAt(i++);
        MENU_BT_ACTIVATE_SERVER         = (String)texts.elementAt(i++);
        MENU_BT_CONNECT_AS_CLIENT       = (String)texts.elementAt(i++);
        MENU_INFO_SUN                   = (String)texts.elementAt(i++);
        MENU_INFO_MOON                  = (String)texts.elementAt(i++);
        MENU_INFO_COMPASS               = (String)texts.elementAt(i++);
        SUN_MOON_POSITION               = (String)texts.elementAt(i++);
        SUN_MOON_RISE_SET               = (String)texts.elementAt(i++);
        SUN_MOON_TWILIGHTS              = (String)texts.elementAt(i++);
        SUN_MOON_TW_CIVIL               = (String)texts.elementAt(i++);
        SUN_MOON_TW_NAUTICAL            = (String)texts.elementAt(i++);
        SUN_MOON_TW_ASTRONOMICAL        = (String)texts.elementAt(i++);
        SUN_MOON_RISE                   = (String)texts.elementAt(i++);
        SUN_MOON_TRANSIT                = (String)texts.elementAt(i++);
        SUN_MOON_SET                    = (String)texts.elementAt(i++);
        SUN_MOON_YESTERDAY              = (String)texts.elementAt(i++);
        SUN_MOON_TOMORROW               = (String)texts.elementAt(i++);
        SUN_MOON_NOT_VISIBLE_1_2        = (String)texts.elementAt(i++);
        SUN_MOON_NOT_VISIBLE_2_2        = (String)texts.elementAt(i++);
        COMPASS_NORTH_SIGN              = (String)texts.elementAt(i++);
        COMPASS_SOUTH_SIGN              = (String)texts.elementAt(i++);
        COMPASS_WEST_SIGN               = (String)texts.elementAt(i++);
        COMPASS_EAST_SIGN               = (String)texts.elementAt(i++);
        MOON_PHASE_DARK                 = (String)texts.elementAt(i++);
        MOON_PHASE_WAX_CRES             = (String)texts.elementAt(i++);
        MOON_PHASE_FIRST_Q              = (String)texts.elementAt(i++);
        MOON_PHASE_WAX_GIB              = (String)texts.elementAt(i++);
        MOON_PHASE_FULL                 = (String)texts.elementAt(i++);
        MOON_PHASE_WAN_GIB              = (String)texts.elementAt(i++);
        MOON_PHASE_THIRD_Q              = (String)texts.elementAt(i++);
        MOON_PHASE_WAN_CRES             = (String)texts.elementAt(i++);
        NO_ERROR                        = (String)texts.elementAt(i++);
        UNKNOWN_ERROR                   = (String)texts.elementAt(i++);
        SSE_EXIST                       = (String)texts.elementAt(i++);
        SSE_INVALID_OBJECT              = (String)texts.elementAt(i++);
        SSE_OUT_OF_MEMORY               = (String)texts.elementAt(i++);
        // This assignment takes index 227, and SSE_WRITE_ERROR on the next line takes 228. That is
        // the reverse of their declaration order, so the language files list the read message
        // before the write message.
        SSE_READ_ERROR                  = (String)texts.elementAt(i++);
        SSE_WRITE_ERROR                 = (String)texts.elementAt(i++);
        CE_DATA_MISSING                 = (String)texts.elementAt(i++);
        CE_VS_ERROR                     = (String)texts.elementAt(i++);
        CE_WRITE_ERROR                  = (String)texts.elementAt(i++);
        CE_READ_ERROR                   = (String)texts.elementAt(i++);
        TRE_CONTAINS_DATA               = (String)texts.elementAt(i++);
        TRE_WORKING                     = (String)texts.elementAt(i++);
        TRE_RS_FAULT                    = (String)texts.elementAt(i++);
        TRE_BUFFER_FAULT                = (String)texts.elementAt(i++);
        TRE_NO_DATA                     = (String)texts.elementAt(i++);
        GPE_CAN_NOT_INIT                = (String)texts.elementAt(i++);
        GPE_MISSING_SYSTEM_SUPPORT      = (String)texts.elementAt(i++);
        GPE_COM_TIMEOUT                 = (String)texts.elementAt(i++);
        GPE_COM_INPUT_ERROR             = (String)texts.elementAt(i++);
        GPE_COM_HALTED                  = (String)texts.elementAt(i++);
        FORMATTING_DEL_DATA             = (String)texts.elementAt(i++);
        FORMATTING_QUESTION             = (String)texts.elementAt(i++);
        LNG_INFO                        = (String)texts.elementAt(i++);
        LNG_RESTART                     = (String)texts.elementAt(i++);
        LNG_OBJECT_ERR                  = (String)texts.elementAt(i++);
        TE_FILE_NOT_FOUND               = (String)texts.elementAt(i++);
        TE_LANGUAGE_FILE_ERROR          = (String)texts.elementAt(i++);
        TE_NOT_UTF                      = (String)texts.elementAt(i++);
        BT_WAITING_FOR                  = (String)texts.elementAt(i++);
        BT_SEARCHING_FOR                = (String)texts.elementAt(i++);
        BT_NO_DEV                       = (String)texts.elementAt(i++);
        BT_CONNECT_SERVER               = (String)texts.elementAt(i++);
        BT_SENDING_DATA                 = (String)texts.elementAt(i++);
        BT_CONNECTED_TO                 = (String)texts.elementAt(i++);
        BT_DISCONN_FROM                 = (String)texts.elementAt(i++);
        // Index 258. After this assignment i equals 259, matching PHRASES_COUNT, so every staged
        // line has been used exactly once.
        BT_DISCONN_DEV                  = (String)texts.elementAt(i++);
          // Drops the staged lines once they are copied. A second commitLanguage without a new
          // successful loadLanguage would call elementAt on null and throw NullPointerException,
          // so each commit needs its own load.
          texts = null;
    }

    /**
      * Ielādē valodu sarakstu no languages.dat un aktivizē noklusēto
      * (pirmo) valodu
    */

    public static void init() throws Exception
    {
      // Both lists must exist before getTexts runs in list mode, because it appends to them
      // directly. Creating fresh ones here also discards entries left by any earlier init call.
      langCodes = new Vector();
      langNames = new Vector();

        // In list mode getTexts returns null, so the result goes only into langCodes and
        // langNames. If this call throws, init stops before any language is loaded and the public
        // fields stay null.
        getTexts("/languages/languages.dat", true);

      // The first listed language is the default. This needs at least one entry in languages.dat;
      // with none, elementAt(0) throws ArrayIndexOutOfBoundsException.
      loadLanguage(0);
      // Committing right after loading fills every public field and sets actualLanguage to 0
      // before init returns.
      commitLanguage();
    }


    /**
      * Funkcija nolasa objektus aktuālajā valodā vai noklusētajā valodā
      *
      * @param defLanguage vai izmantot noklusēto valodu (indekss 0),
      *                    nevis aktuālo
    */
    public static Vector getObjects(boolean defLanguage) throws TextsException
    {
        // noklusētā valoda ir pirmā sarakstā
        int language = (defLanguage) ? 0: actualLanguage;

        // For example, with actualLanguage 2 and defLanguage false, element 2 of langCodes names
        // the file. With defLanguage true, element 0 is used whatever language is active.
        String file = (String)langCodes.elementAt(language);
        // Same line rules as for .lang.dat files, but with no count check, so the returned vector
        // holds however many kept lines the .obj.dat file has.
        return getTexts("/languages/" + file + ".obj.dat", false);
    }


    // Nolasa UTF-8 failu pa rindām; ja lang, aizpilda langCodes/langNames,
    // citādi atgriež rindu vektoru
    private static Vector getTexts(String file, boolean lang) throws TextsException{
      // This local shadows the static texts field. Only the return value in loadLanguage writes
      // the result into the field.
      Vector texts;
      // List mode returns null and writes into the shared lists instead. Text mode collects lines
      // into a new vector.
      if(!lang) texts = new Vector(); else texts = null;
      InputStream is  = null;
      InputStreamReader isr = null;
      try
      {
           is = (textsClass==null?(textsClass=classForName("net.sourceforge.bravazo.mobile.Texts")):textsClass).getResourceAsStream(file);
        // getResourceAsStream returns null when no resource exists at the path. That case becomes
        // FILE_NOT_FOUND and is passed on unchanged by the TextsException catch below.
        if (is == null) throw new TextsException(TextsException.FILE_NOT_FOUND);
  
  
      // Bytes are decoded as UTF-8, and each read call returns one char, or -1 at the end of the
      // stream.
      isr = new InputStreamReader(is, "UTF-8");
      int i = isr.read();
      // buf collects the characters of the current line until a line end flushes it.
      StringBuffer buf = new StringBuffer();
      String key = null;
      char ch;
      // After the last real character, one extra pass sees -1 with a non-empty buffer and flushes
      // it. That pass empties buf, and the following read returns -1 again, so the loop ends. An
      // empty file exits immediately.
      while(i != -1 || buf.length() > 0){
        // The end of the stream ends a last line that has no line break.
        ch = (i == -1) ? '\n' : (char)i;
        // For a "\r\n" pair, '\r' flushes the line and '\n' then finds an empty buffer, which the
        // blank test drops. Unix, Windows and lone-'\r' line ends therefore each yield one entry
        // per line.
        if(ch == '\n' || ch == '\r'){
          // This if has no braces and governs only the if/else that follows. The buffer clear
          // below runs at every line end, whether the line was kept or skipped. Kept lines are
          // stored untrimmed, so trailing spaces stay, while lines that are empty or all
          // whitespace are dropped.
          if(!buf.toString().startsWith(INPUT_COMMENT) && !buf.toString().trim().equals(""))
          if(lang){
            // The line is split at the first space, so "en English" gives code "en" and name
            // "English", and any later spaces stay in the name. A line with no space gives -1
            // here. substring(0, -1) then throws StringIndexOutOfBoundsException, which the
            // general catch turns into LANG_ERROR, with earlier entries already appended.
            int delimiter = buf.toString().indexOf(" ");
            langCodes.addElement(buf.toString().substring(0, delimiter));
            langNames.addElement(buf.toString().substring(delimiter+1));
          } else texts.addElement(buf.toString());
          // Emptying the existing buffer reuses it for the next line instead of allocating a new
          // one per line.
          buf.delete(0, buf.length());
        } else buf.append(ch);
        i = isr.read();
      }
      // key is never assigned in this method, so this block never runs; the loop above already
      // keeps a last line without a trailing line break.
      if(key != null) {
        texts.addElement(buf.toString());
      }
      }catch(UTFDataFormatException dfe){
      // A UTF-8 decoding failure reported as UTFDataFormatException is printed and rethrown as
      // NOT_UTF, separate from the general file-error code.
      dfe.printStackTrace();
                throw new TextsException(TextsException.NOT_UTF);
      }
      catch(TextsException te)
      {
        // A missing file keeps its own code 2.
        throw te;
      }
      catch(Exception e)
      {
          // Any other failure, such as an I/O error or the substring error from a malformed
          // languages.dat line, is printed and reported as LANG_ERROR.
          e.printStackTrace();
        throw new TextsException(TextsException.LANG_ERROR);
      }
      finally
      {
        // The reader is closed first, then the stream, each in its own try so a failing close
        // cannot skip the other. Close errors are only printed, so they never replace the returned
        // value or an exception already being thrown.
        if(isr != null) {try {isr.close();}
        catch(Exception e) {e.printStackTrace();}}
        if(is != null) {try {is.close();}
        catch(Exception e) {e.printStackTrace();}}
      }
      // Returns the collected lines in text mode, and null in list mode.
      return texts;
    }

    
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so getTexts
   * can use the lookup inline without declaring or catching it. The only name passed in is this
   * class's own.
   */
  static Class classForName(String className) {
    try {
	return Class.forName(className);
    } catch (ClassNotFoundException ex) {
    // The lookup failure's message is carried over into the error, so the missing name still shows
    // in the report.
    throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
