/*
 * Defines 737 public int constants, each bound to one name, and nothing else: there are no
 * methods, no instance fields and no state that changes after loading. The values start at
 * 2131296256 and each is exactly one greater than the constant listed before it, ending at
 * 2131296992, so no two names share a value. The listing follows plain character order of the
 * names, which puts every name beginning with an uppercase letter ahead of every lowercase one and
 * compares digits and underscores as single characters rather than as numbers or separators.
 * Because each field is static, final and set from an int literal, it is a compile-time constant,
 * so code elsewhere gets the number copied in when it is compiled and may use it as a switch case
 * label.
 */
package com.obtafen.epda2;

/**
 * Final and holding only static members, so callers read values as ViewIds.Name and never need an
 * instance. Classes that read these constants carry their own copy of each number, so a changed
 * value here reaches them only when they are recompiled as well; reading one of these constants
 * also does not run this class's static initialization.
 */
public final class ViewIds {
    
  /**
   * ALT holds the smallest value, and every other constant equals 2131296256 plus its position
   * counting ALT as zero: BOTTOM_END, the next name, is 2131296256 + 1 = 2131296257, and x_right
   * at the end is 2131296256 + 736 = 2131296992. An int lies inside the table's span exactly when
   * it is between ALT and x_right inclusive.
   */
  public static final int ALT = 2131296256;
  public static final int BOTTOM_END = 2131296257;
  public static final int BOTTOM_START = 2131296258;
  public static final int ButtonBarcode = 2131296259;
  /**
   * Java names are case-sensitive, so this field and buttonCancelTour further down are two
   * separate constants, 2131296260 and 2131296417; the wrong capitalization still compiles but
   * yields the other number. The same split holds for ButtonDictate and buttonDictate (2131296261,
   * 2131296424), ButtonSend and buttonSend (2131296268, 2131296440), and ButtonStartTour and
   * buttonStartTour (2131296271, 2131296445).
   */
  public static final int ButtonCancelTour = 2131296260;
  public static final int ButtonDictate = 2131296261;
  /**
   * Because every value in the table is distinct, any mix of these constants can appear as case
   * labels in one switch without a duplicate-label compile error; if two names ever held the same
   * number, a switch listing both would fail to compile.
   */
  public static final int ButtonDownloadVatSettings = 2131296262;
  public static final int ButtonGreen = 2131296263;
  public static final int ButtonMagnetic = 2131296264;
  public static final int ButtonManual = 2131296265;
  public static final int ButtonNfc = 2131296266;
  public static final int ButtonSaveSettings = 2131296267;
  public static final int ButtonSend = 2131296268;
  public static final int ButtonSkip = 2131296269;
  public static final int ButtonStart = 2131296270;
  public static final int ButtonStartTour = 2131296271;
  public static final int ButtonStop = 2131296272;
  /**
   * An all-caps name is placed by character order against mixed-case ones: CTRL, at 2131296273,
   * lands after ButtonStop (2131296272) and before CheckBoxShowPassword (2131296274) because T
   * precedes h, not because of any grouping by kind.
   */
  public static final int CTRL = 2131296273;
  public static final int CheckBoxShowPassword = 2131296274;
  public static final int EditDestinationText = 2131296275;
  /**
   * EditTextPassword (2131296276) and editTextPassword (2131296553) differ only in the case of the
   * first letter and are 277 apart, so each refers to its own value.
   */
  public static final int EditTextPassword = 2131296276;
  public static final int FUNCTION = 2131296277;
  public static final int ImageViewProgramInfo = 2131296278;
  /**
   * LinearLayout01 (2131296279) and the lowercase linearLayout01 (2131296661) are different
   * constants; LinearLayout02 is LinearLayout01 + 1, while linearLayout1 is yet another name, at
   * 2131296662.
   */
  public static final int LinearLayout01 = 2131296279;
  public static final int LinearLayout02 = 2131296280;
  public static final int META = 2131296281;
  public static final int NO_DEBUG = 2131296282;
  public static final int SHIFT = 2131296283;
  public static final int SHOW_ALL = 2131296284;
  public static final int SHOW_PATH = 2131296285;
  public static final int SHOW_PROGRESS = 2131296286;
  public static final int SYM = 2131296287;
  public static final int ScrollView01 = 2131296288;
  public static final int ScrollViewNegativText = 2131296289;
  public static final int ScrollViewPositivText = 2131296290;
  /**
   * Spinner names are split by case: SpinnerCurrencies, SpinnerPrinter and SpinnerServerId sit at
   * 2131296291 to 2131296293, while spinnerCountryCode and spinnerTransactionLoggingSystems are
   * 533 higher at 2131296824 and 2131296825, so no single contiguous range covers all five.
   */
  public static final int SpinnerCurrencies = 2131296291;
  public static final int SpinnerPrinter = 2131296292;
  public static final int SpinnerServerId = 2131296293;
  /**
   * TOP_END (2131296294) and TOP_START (2131296295) are adjacent, as are BOTTOM_END and
   * BOTTOM_START (2131296257, 2131296258); in both pairs the START value is the END value plus
   * one, and the TOP pair sits 37 above the BOTTOM pair.
   */
  public static final int TOP_END = 2131296294;
  public static final int TOP_START = 2131296295;
  public static final int TextMyPosConnected = 2131296296;
  /**
   * TextView01 to TextView03 run from 2131296297 to 2131296299, so TextView01 + 2 is TextView03;
   * they are unrelated to the lowercase textView1 to textView7, whose values begin at 2131296876.
   */
  public static final int TextView01 = 2131296297;
  public static final int TextView02 = 2131296298;
  public static final int TextView03 = 2131296299;
  public static final int TextViewClientId = 2131296300;
  public static final int TextViewLastError = 2131296301;
  public static final int TextViewProgramInfoP1 = 2131296302;
  public static final int TextViewProgramInfoP2 = 2131296303;
  public static final int TextViewReceiptHeaderTime = 2131296304;
  public static final int TextViewRunningState = 2131296305;
  public static final int TextViewSchreenLine1 = 2131296306;
  public static final int TextViewStatus = 2131296307;
  /**
   * TextViewTourInfo (2131296308) and textViewTourInfo (2131296929) are distinct constants 621
   * apart; choosing by capitalization selects between them.
   */
  public static final int TextViewTourInfo = 2131296308;
  public static final int TextViewVoltage = 2131296309;
  /**
   * accelerate is the first name beginning with a lowercase letter, at 2131296310; the 54 names
   * above it, from ALT to TextViewVoltage, all begin with an uppercase letter, which accounts for
   * its offset of 54 from ALT.
   */
  public static final int accelerate = 2131296310;
  public static final int accessibility_action_clickable_span = 2131296311;
  /**
   * The 32 numbered names fill 2131296312 to 2131296343 in text order, not numeric order: _0, _1,
   * _10 to _19, then _2, _20 to _29, _3, _30, _31, _4 to _9. Adding n to
   * accessibility_custom_action_0 therefore yields the constant for n only when n is 0 or 1; for n
   * = 2 it gives 2131296314, which is _10, while _2 is 2131296324 and _3 is 2131296335.
   */
  public static final int accessibility_custom_action_0 = 2131296312;
  public static final int accessibility_custom_action_1 = 2131296313;
  public static final int accessibility_custom_action_10 = 2131296314;
  public static final int accessibility_custom_action_11 = 2131296315;
  public static final int accessibility_custom_action_12 = 2131296316;
  public static final int accessibility_custom_action_13 = 2131296317;
  public static final int accessibility_custom_action_14 = 2131296318;
  public static final int accessibility_custom_action_15 = 2131296319;
  public static final int accessibility_custom_action_16 = 2131296320;
  public static final int accessibility_custom_action_17 = 2131296321;
  public static final int accessibility_custom_action_18 = 2131296322;
  public static final int accessibility_custom_action_19 = 2131296323;
  public static final int accessibility_custom_action_2 = 2131296324;
  public static final int accessibility_custom_action_20 = 2131296325;
  public static final int accessibility_custom_action_21 = 2131296326;
  public static final int accessibility_custom_action_22 = 2131296327;
  public static final int accessibility_custom_action_23 = 2131296328;
  public static final int accessibility_custom_action_24 = 2131296329;
  public static final int accessibility_custom_action_25 = 2131296330;
  public static final int accessibility_custom_action_26 = 2131296331;
  public static final int accessibility_custom_action_27 = 2131296332;
  public static final int accessibility_custom_action_28 = 2131296333;
  public static final int accessibility_custom_action_29 = 2131296334;
  public static final int accessibility_custom_action_3 = 2131296335;
  public static final int accessibility_custom_action_30 = 2131296336;
  public static final int accessibility_custom_action_31 = 2131296337;
  public static final int accessibility_custom_action_4 = 2131296338;
  public static final int accessibility_custom_action_5 = 2131296339;
  public static final int accessibility_custom_action_6 = 2131296340;
  public static final int accessibility_custom_action_7 = 2131296341;
  public static final int accessibility_custom_action_8 = 2131296342;
  public static final int accessibility_custom_action_9 = 2131296343;
  public static final int action0 = 2131296344;
  public static final int actionDown = 2131296345;
  public static final int actionDownUp = 2131296346;
  public static final int actionUp = 2131296347;
  public static final int action_bar = 2131296348;
  public static final int action_bar_activity_content = 2131296349;
  public static final int action_bar_container = 2131296350;
  public static final int action_bar_root = 2131296351;
  public static final int action_bar_spinner = 2131296352;
  public static final int action_bar_subtitle = 2131296353;
  public static final int action_bar_title = 2131296354;
  public static final int action_container = 2131296355;
  public static final int action_context_bar = 2131296356;
  public static final int action_divider = 2131296357;
  public static final int action_image = 2131296358;
  public static final int action_menu_divider = 2131296359;
  public static final int action_menu_presenter = 2131296360;
  public static final int action_mode_bar = 2131296361;
  public static final int action_mode_bar_stub = 2131296362;
  public static final int action_mode_close_button = 2131296363;
  public static final int action_settings = 2131296364;
  public static final int action_text = 2131296365;
  public static final int actions = 2131296366;
  public static final int activity_chooser_view_content = 2131296367;
  public static final int add = 2131296368;
  public static final int alertTitle = 2131296369;
  public static final int alignBounds = 2131296370;
  public static final int alignMargins = 2131296371;
  public static final int aligned = 2131296372;
  public static final int all = 2131296373;
  public static final int allStates = 2131296374;
  public static final int always = 2131296375;
  public static final int amount_currency_layout = 2131296376;
  public static final int animateToEnd = 2131296377;
  public static final int animateToStart = 2131296378;
  public static final int antiClockwise = 2131296379;
  public static final int anticipate = 2131296380;
  public static final int appbar = 2131296381;
  public static final int asConfigured = 2131296382;
  public static final int async = 2131296383;
  public static final int auto = 2131296384;
  public static final int autoComplete = 2131296385;
  public static final int autoCompleteToEnd = 2131296386;
  public static final int autoCompleteToStart = 2131296387;
  public static final int backspace_btn = 2131296388;
  public static final int barrier = 2131296389;
  public static final int baseline = 2131296390;
  public static final int beginOnFirstDraw = 2131296391;
  public static final int beginning = 2131296392;
  public static final int bestChoice = 2131296393;
  public static final int blinki = 2131296394;
  public static final int blinkiTaximeterStatus = 2131296395;
  public static final int blocking = 2131296396;
  public static final int body_layout = 2131296397;
  public static final int bottom = 2131296398;
  public static final int bounce = 2131296399;
  public static final int bounceBoth = 2131296400;
  public static final int bounceEnd = 2131296401;
  public static final int bounceStart = 2131296402;
  public static final int button = 2131296403;
  /**
   * button0 to button9 are consecutive in digit order, 2131296404 to 2131296413, so button0 + d
   * yields the constant for digit d when d is 0 to 9; d = 10 gives 2131296414, which is
   * buttonCall, and the bare button is button0 − 1 = 2131296403.
   */
  public static final int button0 = 2131296404;
  public static final int button1 = 2131296405;
  public static final int button2 = 2131296406;
  public static final int button3 = 2131296407;
  public static final int button4 = 2131296408;
  public static final int button5 = 2131296409;
  public static final int button6 = 2131296410;
  public static final int button7 = 2131296411;
  public static final int button8 = 2131296412;
  public static final int button9 = 2131296413;
  public static final int buttonCall = 2131296414;
  public static final int buttonCancel = 2131296415;
  public static final int buttonCancelSearch = 2131296416;
  public static final int buttonCancelTour = 2131296417;
  public static final int buttonCash = 2131296418;
  public static final int buttonChangeBatterySettings = 2131296419;
  public static final int buttonChangeSim = 2131296420;
  public static final int buttonClearText = 2131296421;
  public static final int buttonClose = 2131296422;
  public static final int buttonConfirm = 2131296423;
  public static final int buttonDictate = 2131296424;
  public static final int buttonDictate2 = 2131296425;
  public static final int buttonF1 = 2131296426;
  public static final int buttonF2 = 2131296427;
  public static final int buttonNavigate = 2131296428;
  public static final int buttonOKCard = 2131296429;
  public static final int buttonPanel = 2131296430;
  public static final int buttonPayWithForeginDevice = 2131296431;
  public static final int buttonPlusMinus = 2131296432;
  /**
   * buttonPrint (2131296433) sits directly before buttonPrintReceipt (2131296434) because a name
   * that is a prefix of another always sorts first; the same ordering puts buttonDictate at
   * 2131296424 just ahead of buttonDictate2 at 2131296425.
   */
  public static final int buttonPrint = 2131296433;
  public static final int buttonPrintReceipt = 2131296434;
  public static final int buttonProceed = 2131296435;
  public static final int buttonRed = 2131296436;
  public static final int buttonReject = 2131296437;
  public static final int buttonSearch = 2131296438;
  public static final int buttonSelectMessageText = 2131296439;
  public static final int buttonSend = 2131296440;
  public static final int buttonShiftBegin = 2131296441;
  public static final int buttonShiftEnd = 2131296442;
  public static final int buttonShiftUpdate = 2131296443;
  public static final int buttonStartMainActivity = 2131296444;
  public static final int buttonStartTour = 2131296445;
  /**
   * buttonTourType1 to buttonTourType6 run 2131296446 to 2131296451 and buttonTourTypeNeg1 to
   * buttonTourTypeNeg6 follow at 2131296452 to 2131296457, so for k from 1 to 6 the Neg constant
   * is the plain one plus 6: buttonTourType3 is 2131296448 and buttonTourTypeNeg3 is 2131296454.
   * The offset of 6 equals the size of the first group.
   */
  public static final int buttonTourType1 = 2131296446;
  public static final int buttonTourType2 = 2131296447;
  public static final int buttonTourType3 = 2131296448;
  public static final int buttonTourType4 = 2131296449;
  public static final int buttonTourType5 = 2131296450;
  public static final int buttonTourType6 = 2131296451;
  public static final int buttonTourTypeNeg1 = 2131296452;
  public static final int buttonTourTypeNeg2 = 2131296453;
  public static final int buttonTourTypeNeg3 = 2131296454;
  public static final int buttonTourTypeNeg4 = 2131296455;
  public static final int buttonTourTypeNeg5 = 2131296456;
  public static final int buttonTourTypeNeg6 = 2131296457;
  /**
   * buttonVatZero comes after buttonVat2, at 2131296460, because Z sorts after the digits;
   * buttonVat1 + 2 therefore lands on buttonVatZero, not on a third numbered entry.
   */
  public static final int buttonVat1 = 2131296458;
  public static final int buttonVat2 = 2131296459;
  public static final int buttonVatZero = 2131296460;
  public static final int buttonViewReceipt = 2131296461;
  public static final int buttonYellow = 2131296462;
  public static final int cache_measures = 2131296463;
  public static final int callMeasure = 2131296464;
  public static final int cancel_action = 2131296465;
  public static final int cancel_button = 2131296466;
  public static final int carryVelocity = 2131296467;
  public static final int center = 2131296468;
  public static final int center_horizontal = 2131296469;
  public static final int center_vertical = 2131296470;
  public static final int chain = 2131296471;
  public static final int chain2 = 2131296472;
  public static final int chains = 2131296473;
  public static final int charge_btn = 2131296474;
  /**
   * The thirteen checkBox-prefixed names fill 2131296475 to 2131296487; the all-lowercase checkbox
   * follows at 2131296488 because uppercase B sorts before lowercase b at the sixth character.
   */
  public static final int checkBoxBeginTourManually = 2131296475;
  public static final int checkBoxBtWorkaround1 = 2131296476;
  public static final int checkBoxCardReader = 2131296477;
  public static final int checkBoxHideForeignDeviceButton = 2131296478;
  public static final int checkBoxIAgreeDataUsage = 2131296479;
  public static final int checkBoxKeepScreenOn = 2131296480;
  public static final int checkBoxKeepServicesAwake = 2131296481;
  public static final int checkBoxQueryTip = 2131296482;
  public static final int checkBoxQueryTourDestination = 2131296483;
  public static final int checkBoxReverseBusySwitch = 2131296484;
  public static final int checkBoxSavePaper = 2131296485;
  public static final int checkBoxUseIp30Messenger = 2131296486;
  public static final int checkBoxVoiceControl = 2131296487;
  public static final int checkbox = 2131296488;
  public static final int checked = 2131296489;
  public static final int chip = 2131296490;
  public static final int chip_group = 2131296491;
  public static final int chronometer = 2131296492;
  public static final int clear_text = 2131296493;
  public static final int clip_horizontal = 2131296494;
  public static final int clip_vertical = 2131296495;
  public static final int clockwise = 2131296496;
  public static final int closest = 2131296497;
  public static final int collapseActionView = 2131296498;
  public static final int confirm_button = 2131296499;
  public static final int connecting_text = 2131296500;
  public static final int constraint = 2131296501;
  public static final int container = 2131296502;
  public static final int content = 2131296503;
  public static final int contentPanel = 2131296504;
  public static final int continuousVelocity = 2131296505;
  public static final int coordinator = 2131296506;
  public static final int cos = 2131296507;
  public static final int countDownView = 2131296508;
  public static final int currency_layout = 2131296509;
  public static final int currency_text = 2131296510;
  public static final int currentState = 2131296511;
  public static final int custom = 2131296512;
  public static final int customPanel = 2131296513;
  public static final int cut = 2131296514;
  public static final int dataBinding = 2131296515;
  public static final int date_picker_actions = 2131296516;
  public static final int decelerate = 2131296517;
  public static final int decelerateAndComplete = 2131296518;
  public static final int decor_content_parent = 2131296519;
  public static final int default_activity_button = 2131296520;
  public static final int deltaRelative = 2131296521;
  public static final int dependency_ordering = 2131296522;
  public static final int design_bottom_sheet = 2131296523;
  public static final int design_menu_item_action_area = 2131296524;
  public static final int design_menu_item_action_area_stub = 2131296525;
  public static final int design_menu_item_text = 2131296526;
  public static final int design_navigation_view = 2131296527;
  public static final int destinations = 2131296528;
  public static final int device_title_textview = 2131296529;
  public static final int devices_listview = 2131296530;
  public static final int dialog_button = 2131296531;
  public static final int dimensions = 2131296532;
  public static final int direct = 2131296533;
  public static final int disableHome = 2131296534;
  public static final int disableIntraAutoTransition = 2131296535;
  public static final int disablePostScroll = 2131296536;
  public static final int disableScroll = 2131296537;
  /**
   * The eight drag-prefixed names occupy 2131296538 to 2131296545 in character order of their
   * suffixes, Anticlockwise, Clockwise, Down, End, Left, Right, Start, Up, so dragStart is
   * dragAnticlockwise + 6.
   */
  public static final int dragAnticlockwise = 2131296538;
  public static final int dragClockwise = 2131296539;
  public static final int dragDown = 2131296540;
  public static final int dragEnd = 2131296541;
  public static final int dragLeft = 2131296542;
  public static final int dragRight = 2131296543;
  public static final int dragStart = 2131296544;
  public static final int dragUp = 2131296545;
  public static final int drawer_layout = 2131296546;
  public static final int dropdown_menu = 2131296547;
  public static final int easeIn = 2131296548;
  public static final int easeInOut = 2131296549;
  public static final int easeOut = 2131296550;
  /**
   * The compass-point names are far apart: east 2131296551, north 2131296722, south 2131296822 and
   * west 2131296986, so membership in that set needs four separate comparisons rather than a range
   * check.
   */
  public static final int east = 2131296551;
  public static final int editTextMessageText = 2131296552;
  public static final int editTextPassword = 2131296553;
  public static final int editTextPhone = 2131296554;
  public static final int editTextSchreenLine3 = 2131296555;
  public static final int editTextSim = 2131296556;
  public static final int edit_query = 2131296557;
  public static final int end = 2131296558;
  public static final int end_padder = 2131296559;
  public static final int enterAlways = 2131296560;
  public static final int enterAlwaysCollapsed = 2131296561;
  public static final int exitUntilCollapsed = 2131296562;
  public static final int expand_activities_button = 2131296563;
  public static final int expanded_menu = 2131296564;
  public static final int fade = 2131296565;
  public static final int fill = 2131296566;
  public static final int fill_horizontal = 2131296567;
  public static final int fill_vertical = 2131296568;
  public static final int filled = 2131296569;
  public static final int filter_chip = 2131296570;
  public static final int fitToContents = 2131296571;
  public static final int fixed = 2131296572;
  public static final int flip = 2131296573;
  public static final int forever = 2131296574;
  /**
   * There is no fragment2: fragment (2131296575) is directly followed by fragment3 (2131296576)
   * and fragment4 (2131296577), so the numeric suffix cannot be computed as an offset from
   * fragment; fragmentDestinations comes next at 2131296578 because digits sort before uppercase
   * letters.
   */
  public static final int fragment = 2131296575;
  public static final int fragment3 = 2131296576;
  public static final int fragment4 = 2131296577;
  public static final int fragmentDestinations = 2131296578;
  public static final int fragmentScreen = 2131296579;
  public static final int fragmentShift = 2131296580;
  public static final int fragmentTour = 2131296581;
  public static final int fragment_container_view_tag = 2131296582;
  public static final int frost = 2131296583;
  public static final int ghost_view = 2131296584;
  public static final int ghost_view_holder = 2131296585;
  public static final int gone = 2131296586;
  public static final int graph = 2131296587;
  public static final int graph_wrap = 2131296588;
  public static final int group_divider = 2131296589;
  public static final int grouping = 2131296590;
  public static final int groups = 2131296591;
  public static final int hideable = 2131296592;
  public static final int home = 2131296593;
  public static final int homeAsUp = 2131296594;
  public static final int honorRequest = 2131296595;
  public static final int horizontal = 2131296596;
  public static final int horizontal_only = 2131296597;
  public static final int icon = 2131296598;
  public static final int icon_group = 2131296599;
  public static final int ifRoom = 2131296600;
  public static final int ignore = 2131296601;
  public static final int ignoreRequest = 2131296602;
  public static final int image = 2131296603;
  public static final int imageButtonDictate = 2131296604;
  /**
   * imageView, imageView2 and imageView3 are 2131296605 to 2131296607, so here the bare name plus
   * one does give the 2 variant, unlike fragment; imageViewPhoto and imageViewQr follow at
   * 2131296608 and 2131296609.
   */
  public static final int imageView = 2131296605;
  public static final int imageView2 = 2131296606;
  public static final int imageView3 = 2131296607;
  public static final int imageViewPhoto = 2131296608;
  public static final int imageViewQr = 2131296609;
  public static final int immediateStop = 2131296610;
  public static final int included = 2131296611;
  public static final int info = 2131296612;
  public static final int invisible = 2131296613;
  public static final int italic = 2131296614;
  /**
   * The sixteen item-prefixed names run 2131296615 to 2131296630, each continuing with an
   * uppercase letter; item_touch_helper_previous_elevation follows at 2131296631 because
   * underscore sorts after every uppercase letter.
   */
  public static final int itemBack = 2131296615;
  public static final int itemBatterySettings = 2131296616;
  public static final int itemBreak = 2131296617;
  public static final int itemCloseProgram = 2131296618;
  public static final int itemDelete = 2131296619;
  public static final int itemInfo = 2131296620;
  public static final int itemMessages = 2131296621;
  public static final int itemNavigateTo = 2131296622;
  public static final int itemOpen = 2131296623;
  public static final int itemPrivacy = 2131296624;
  public static final int itemRestartService = 2131296625;
  public static final int itemSettings = 2131296626;
  public static final int itemShiftManagement = 2131296627;
  public static final int itemStatus = 2131296628;
  public static final int itemUpdate = 2131296629;
  public static final int itemUpdateTextList = 2131296630;
  public static final int item_touch_helper_previous_elevation = 2131296631;
  public static final int jumpToEnd = 2131296632;
  public static final int jumpToStart = 2131296633;
  public static final int keyboard_container = 2131296634;
  public static final int keyboard_gridlayout = 2131296635;
  /**
   * keyboard_number_00 sorts between keyboard_number_0 and keyboard_number_1, so keyboard_number_0
   * + d gives digit d's constant only for d = 0; for d from 1 to 9 it is keyboard_number_0 + d +
   * 1, e.g. keyboard_number_5 is 2131296636 + 6 = 2131296642.
   */
  public static final int keyboard_number_0 = 2131296636;
  public static final int keyboard_number_00 = 2131296637;
  public static final int keyboard_number_1 = 2131296638;
  public static final int keyboard_number_2 = 2131296639;
  public static final int keyboard_number_3 = 2131296640;
  public static final int keyboard_number_4 = 2131296641;
  public static final int keyboard_number_5 = 2131296642;
  public static final int keyboard_number_6 = 2131296643;
  public static final int keyboard_number_7 = 2131296644;
  public static final int keyboard_number_8 = 2131296645;
  public static final int keyboard_number_9 = 2131296646;
  public static final int labeled = 2131296647;
  public static final int largeLabel = 2131296648;
  public static final int layout = 2131296649;
  public static final int layoutDebugInfo = 2131296650;
  public static final int layoutDictate = 2131296651;
  public static final int layoutReceipt = 2131296652;
  public static final int layoutScreenEditLine3 = 2131296653;
  public static final int layoutTransactionLoggingSystem = 2131296654;
  public static final int left = 2131296655;
  public static final int legacy = 2131296656;
  /**
   * line1 (2131296657) is followed directly by line3 (2131296658), with no line2 in the table, so
   * line1 + 1 is line3.
   */
  public static final int line1 = 2131296657;
  public static final int line3 = 2131296658;
  public static final int linear = 2131296659;
  /**
   * linearLayout01 (2131296661) sorts before linearLayout1 (2131296662) because 0 precedes 1;
   * linearLayout1 to linearLayout3 are consecutive, so linearLayout1 + 2 is linearLayout3, and
   * linearLayout + 1 is linearLayout01.
   */
  public static final int linearLayout = 2131296660;
  public static final int linearLayout01 = 2131296661;
  public static final int linearLayout1 = 2131296662;
  public static final int linearLayout2 = 2131296663;
  public static final int linearLayout3 = 2131296664;
  public static final int linearLayoutBluetoothOptions = 2131296665;
  public static final int linearLayoutButtons = 2131296666;
  public static final int linearLayoutLeft = 2131296667;
  public static final int linearLayoutNonZeroDriverId = 2131296668;
  public static final int linearLayoutPowerManagement = 2131296669;
  public static final int linearLayoutReplyButtons = 2131296670;
  public static final int linearLayoutScreen = 2131296671;
  public static final int linearLayoutVoiceRecognizedText = 2131296672;
  public static final int listMode = 2131296673;
  public static final int listViewDebugTaxiEntries = 2131296674;
  public static final int listViewMessages = 2131296675;
  public static final int list_item = 2131296676;
  public static final int masked = 2131296677;
  public static final int match_constraint = 2131296678;
  public static final int match_parent = 2131296679;
  public static final int media_actions = 2131296680;
  public static final int message = 2131296681;
  public static final int middle = 2131296682;
  public static final int mini = 2131296683;
  public static final int month_grid = 2131296684;
  public static final int month_navigation_bar = 2131296685;
  public static final int month_navigation_fragment_toggle = 2131296686;
  public static final int month_navigation_next = 2131296687;
  public static final int month_navigation_previous = 2131296688;
  public static final int month_title = 2131296689;
  public static final int motion_base = 2131296690;
  public static final int mtrl_calendar_day_selector_frame = 2131296691;
  public static final int mtrl_calendar_days_of_week = 2131296692;
  public static final int mtrl_calendar_frame = 2131296693;
  public static final int mtrl_calendar_main_pane = 2131296694;
  public static final int mtrl_calendar_months = 2131296695;
  public static final int mtrl_calendar_selection_frame = 2131296696;
  public static final int mtrl_calendar_text_input_frame = 2131296697;
  public static final int mtrl_calendar_year_selector_frame = 2131296698;
  public static final int mtrl_card_checked_layer_id = 2131296699;
  public static final int mtrl_child_content_container = 2131296700;
  public static final int mtrl_internal_children_alpha_tag = 2131296701;
  public static final int mtrl_picker_fullscreen = 2131296702;
  public static final int mtrl_picker_header = 2131296703;
  public static final int mtrl_picker_header_selection_text = 2131296704;
  public static final int mtrl_picker_header_title_and_selection = 2131296705;
  public static final int mtrl_picker_header_toggle = 2131296706;
  public static final int mtrl_picker_text_input_date = 2131296707;
  public static final int mtrl_picker_text_input_range_end = 2131296708;
  public static final int mtrl_picker_text_input_range_start = 2131296709;
  public static final int mtrl_picker_title_text = 2131296710;
  public static final int multiply = 2131296711;
  public static final int nav_view = 2131296712;
  public static final int navigation_header_container = 2131296713;
  public static final int nestedScrollViewReceipt = 2131296714;
  public static final int never = 2131296715;
  public static final int neverCompleteToEnd = 2131296716;
  public static final int neverCompleteToStart = 2131296717;
  public static final int noScroll = 2131296718;
  public static final int noState = 2131296719;
  public static final int none = 2131296720;
  public static final int normal = 2131296721;
  public static final int north = 2131296722;
  public static final int notification_background = 2131296723;
  public static final int notification_main_column = 2131296724;
  public static final int notification_main_column_container = 2131296725;
  public static final int off = 2131296726;
  public static final int oldTour = 2131296727;
  public static final int on = 2131296728;
  public static final int onAttachStateChangeListener = 2131296729;
  public static final int onDateChanged = 2131296730;
  public static final int onInterceptTouchReturnSwipe = 2131296731;
  public static final int outline = 2131296732;
  public static final int overshoot = 2131296733;
  public static final int packed = 2131296734;
  public static final int parallax = 2131296735;
  public static final int parent = 2131296736;
  public static final int parentPanel = 2131296737;
  public static final int parentRelative = 2131296738;
  public static final int parent_matrix = 2131296739;
  public static final int password_toggle = 2131296740;
  public static final int path = 2131296741;
  public static final int pathRelative = 2131296742;
  public static final int peekHeight = 2131296743;
  public static final int percent = 2131296744;
  public static final int pin = 2131296745;
  public static final int position = 2131296746;
  public static final int postLayout = 2131296747;
  public static final int preauth_code = 2131296748;
  public static final int preauth_layout = 2131296749;
  public static final int printer_options_layout = 2131296750;
  /**
   * progressBarAutoSend, progressBarPrinting and progressBarTimeLeft (2131296751 to 2131296753)
   * come before progress_bar (2131296754) because uppercase B sorts before underscore;
   * progressBarAutoSend and progress_bar are distinct values despite the similar spelling.
   */
  public static final int progressBarAutoSend = 2131296751;
  public static final int progressBarPrinting = 2131296752;
  public static final int progressBarTimeLeft = 2131296753;
  public static final int progress_bar = 2131296754;
  public static final int progress_circular = 2131296755;
  public static final int progress_horizontal = 2131296756;
  public static final int progress_layout = 2131296757;
  public static final int radio = 2131296758;
  public static final int radioBtApi2 = 2131296759;
  public static final int radioBtApiGroup = 2131296760;
  public static final int radioBtApiOld = 2131296761;
  public static final int radioBtApiStandard = 2131296762;
  public static final int ratio = 2131296763;
  public static final int receipt = 2131296764;
  /**
   * The five receipt_-prefixed names occupy 2131296765 to 2131296769 with nothing between them, so
   * an int is one of them exactly when it falls in that span; receipt itself is 2131296764, just
   * below it.
   */
  public static final int receipt_after_confirmation_radio = 2131296765;
  public static final int receipt_do_not_print_radio = 2131296766;
  public static final int receipt_e_receipt = 2131296767;
  public static final int receipt_only_merchant_copy_radio = 2131296768;
  public static final int receipt_print_automatically_radio = 2131296769;
  public static final int rectangles = 2131296770;
  public static final int recyclerViewDestinations = 2131296771;
  public static final int relativeLayout1 = 2131296772;
  public static final int relativeLayout2 = 2131296773;
  public static final int relativeLayout3 = 2131296774;
  public static final int reverseSawtooth = 2131296775;
  public static final int right = 2131296776;
  public static final int right_icon = 2131296777;
  public static final int right_side = 2131296778;
  public static final int root_view = 2131296779;
  public static final int rounded = 2131296780;
  public static final int save_non_transition_alpha = 2131296781;
  public static final int save_overlay_view = 2131296782;
  public static final int sawtooth = 2131296783;
  public static final int scale = 2131296784;
  public static final int screen = 2131296785;
  public static final int scroll = 2131296786;
  public static final int scrollIndicatorDown = 2131296787;
  public static final int scrollIndicatorUp = 2131296788;
  public static final int scrollView = 2131296789;
  /**
   * scrollView (2131296789), scrollView1 and scrollView2 are consecutive, while ScrollView01 with
   * an uppercase S is 501 lower at 2131296288; scrollView + 1 is scrollView1, not ScrollView01.
   */
  public static final int scrollView1 = 2131296790;
  public static final int scrollView2 = 2131296791;
  public static final int scrollable = 2131296792;
  /**
   * The ten search_ names fill 2131296793 to 2131296802; searching (2131296803) and searching_text
   * (2131296804) follow because underscore sorts before the lowercase i.
   */
  public static final int search_badge = 2131296793;
  public static final int search_bar = 2131296794;
  public static final int search_button = 2131296795;
  public static final int search_close_btn = 2131296796;
  public static final int search_edit_frame = 2131296797;
  public static final int search_go_btn = 2131296798;
  public static final int search_mag_icon = 2131296799;
  public static final int search_plate = 2131296800;
  public static final int search_src_text = 2131296801;
  public static final int search_voice_btn = 2131296802;
  public static final int searching = 2131296803;
  public static final int searching_text = 2131296804;
  public static final int select_dialog_listview = 2131296805;
  public static final int selected = 2131296806;
  public static final int sharedValueSet = 2131296807;
  public static final int sharedValueUnset = 2131296808;
  public static final int shortcut = 2131296809;
  public static final int showCustom = 2131296810;
  public static final int showHome = 2131296811;
  public static final int showTitle = 2131296812;
  
  /**
   * The blank line above does not break the sequence: showTitle is 2131296812 and sin continues at
   * 2131296813.
   */
  public static final int sin = 2131296813;
  public static final int skipCollapsed = 2131296814;
  public static final int skipped = 2131296815;
  public static final int slide = 2131296816;
  public static final int smallLabel = 2131296817;
  public static final int snackbar_action = 2131296818;
  public static final int snackbar_text = 2131296819;
  public static final int snap = 2131296820;
  public static final int snapMargins = 2131296821;
  public static final int south = 2131296822;
  public static final int spacer = 2131296823;
  public static final int spinnerCountryCode = 2131296824;
  public static final int spinnerTransactionLoggingSystems = 2131296825;
  public static final int spline = 2131296826;
  public static final int split_action_bar = 2131296827;
  public static final int spread = 2131296828;
  public static final int spread_inside = 2131296829;
  public static final int spring = 2131296830;
  public static final int square = 2131296831;
  public static final int src_atop = 2131296832;
  public static final int src_in = 2131296833;
  public static final int src_over = 2131296834;
  public static final int standard = 2131296835;
  public static final int start = 2131296836;
  public static final int startHorizontal = 2131296837;
  public static final int startVertical = 2131296838;
  public static final int staticLayout = 2131296839;
  public static final int staticPostLayout = 2131296840;
  public static final int status_bar_latest_event_content = 2131296841;
  public static final int status_layout = 2131296842;
  public static final int status_text = 2131296843;
  public static final int stop = 2131296844;
  public static final int stretch = 2131296845;
  public static final int submenuarrow = 2131296846;
  public static final int submit_area = 2131296847;
  public static final int sum_text = 2131296848;
  public static final int supportScrollUp = 2131296849;
  public static final int swipeRefreshLayout = 2131296850;
  public static final int tabMode = 2131296851;
  public static final int tableRow1 = 2131296852;
  public static final int tableRow2 = 2131296853;
  public static final int tag_accessibility_actions = 2131296854;
  public static final int tag_accessibility_clickable_spans = 2131296855;
  public static final int tag_accessibility_heading = 2131296856;
  public static final int tag_accessibility_pane_title = 2131296857;
  public static final int tag_screen_reader_focusable = 2131296858;
  public static final int tag_transition_group = 2131296859;
  public static final int tag_unhandled_key_event_manager = 2131296860;
  public static final int tag_unhandled_key_listeners = 2131296861;
  public static final int test_checkbox_android_button_tint = 2131296862;
  public static final int test_checkbox_app_button_tint = 2131296863;
  public static final int text = 2131296864;
  public static final int text2 = 2131296865;
  public static final int textAutoSendInfo = 2131296866;
  public static final int textDescription = 2131296867;
  public static final int textEnd = 2131296868;
  public static final int textPhoneInstructions = 2131296869;
  public static final int textSimInstructions = 2131296870;
  public static final int textSpacerNoButtons = 2131296871;
  public static final int textSpacerNoTitle = 2131296872;
  public static final int textStart = 2131296873;
  public static final int textTransactionInfo = 2131296874;
  /**
   * The bare textView is 2131296875 and textView1 to textView7 follow in order, so textView + n
   * gives textViewN for n from 1 to 7; textView + 8 is 2131296883, which is
   * textViewAutoCloseNotification.
   */
  public static final int textView = 2131296875;
  public static final int textView1 = 2131296876;
  public static final int textView2 = 2131296877;
  public static final int textView3 = 2131296878;
  public static final int textView4 = 2131296879;
  public static final int textView5 = 2131296880;
  public static final int textView6 = 2131296881;
  public static final int textView7 = 2131296882;
  public static final int textViewAutoCloseNotification = 2131296883;
  public static final int textViewAutocloseInfo = 2131296884;
  public static final int textViewBatterySettingsStatusBad = 2131296885;
  public static final int textViewBatterySettingsStatusGood = 2131296886;
  public static final int textViewCaption = 2131296887;
  public static final int textViewDebugStatus = 2131296888;
  public static final int textViewDeviceIdInfo = 2131296889;
  public static final int textViewDriverId = 2131296890;
  public static final int textViewDriverId2 = 2131296891;
  public static final int textViewDriverName = 2131296892;
  public static final int textViewDriverZeroExplanation = 2131296893;
  public static final int textViewExplanation = 2131296894;
  public static final int textViewFirstLine = 2131296895;
  public static final int textViewFrom = 2131296896;
  public static final int textViewId = 2131296897;
  public static final int textViewInfo = 2131296898;
  public static final int textViewLastRecognizedText = 2131296899;
  public static final int textViewMainText = 2131296900;
  public static final int textViewMessageText = 2131296901;
  public static final int textViewNoSpeechRecognition = 2131296902;
  public static final int textViewPersonName = 2131296903;
  public static final int textViewPosition = 2131296904;
  public static final int textViewPowerManagement = 2131296905;
  public static final int textViewPowerSource = 2131296906;
  public static final int textViewPrivacyInfo = 2131296907;
  public static final int textViewPrivacyInfo2 = 2131296908;
  public static final int textViewPrompt = 2131296909;
  public static final int textViewQuestion = 2131296910;
  public static final int textViewReceipt = 2131296911;
  public static final int textViewReceiptText = 2131296912;
  public static final int textViewRecognized = 2131296913;
  public static final int textViewRepliedWith = 2131296914;
  public static final int textViewRepliedWithLabel = 2131296915;
  public static final int textViewReply = 2131296916;
  public static final int textViewSchreenLine2 = 2131296917;
  public static final int textViewSchreenLine3 = 2131296918;
  public static final int textViewSchreenLine4 = 2131296919;
  public static final int textViewShiftDataNotAvailable = 2131296920;
  public static final int textViewShiftPrint = 2131296921;
  public static final int textViewShiftRevenue = 2131296922;
  public static final int textViewStatus2 = 2131296923;
  public static final int textViewSubject = 2131296924;
  public static final int textViewTaximeter = 2131296925;
  public static final int textViewText = 2131296926;
  public static final int textViewTime = 2131296927;
  public static final int textViewTimeSinceBegin = 2131296928;
  public static final int textViewTourInfo = 2131296929;
  public static final int textViewTowerInfo = 2131296930;
  public static final int textViewVatValues = 2131296931;
  public static final int textWatcher = 2131296932;
  public static final int textWebError = 2131296933;
  /**
   * text_input_end_icon and text_input_start_icon (2131296934, 2131296935) come before
   * textinput_counter, textinput_error and textinput_helper_text (2131296936 to 2131296938)
   * because underscore sorts before i; the two spellings are different names with different
   * values.
   */
  public static final int text_input_end_icon = 2131296934;
  public static final int text_input_start_icon = 2131296935;
  public static final int textinput_counter = 2131296936;
  public static final int textinput_error = 2131296937;
  public static final int textinput_helper_text = 2131296938;
  public static final int time = 2131296939;
  public static final int title = 2131296940;
  public static final int titleDividerNoCustom = 2131296941;
  public static final int title_layout = 2131296942;
  public static final int title_template = 2131296943;
  public static final int title_text = 2131296944;
  public static final int toggle = 2131296945;
  /**
   * toolbar2 (2131296947) sorts before toolbarAccuSettings (2131296948) because digits come before
   * uppercase letters; the eighteen toolbar-prefixed names run from 2131296946 to 2131296963
   * without a gap.
   */
  public static final int toolbar = 2131296946;
  public static final int toolbar2 = 2131296947;
  public static final int toolbarAccuSettings = 2131296948;
  public static final int toolbarAutoCloseAlert = 2131296949;
  public static final int toolbarDestinations = 2131296950;
  public static final int toolbarMain = 2131296951;
  public static final int toolbarMessage = 2131296952;
  public static final int toolbarMessages = 2131296953;
  public static final int toolbarPrivacyInfo = 2131296954;
  public static final int toolbarProgramInfo = 2131296955;
  public static final int toolbarReceipt = 2131296956;
  public static final int toolbarReceipt2 = 2131296957;
  public static final int toolbarSendMessageToTower = 2131296958;
  public static final int toolbarSettings = 2131296959;
  public static final int toolbarSetupPasswordLayout = 2131296960;
  public static final int toolbarSetupPhoneNumberLayout = 2131296961;
  public static final int toolbarSetupSim = 2131296962;
  public static final int toolbarShift = 2131296963;
  public static final int top = 2131296964;
  public static final int topPanel = 2131296965;
  public static final int touch_outside = 2131296966;
  /**
   * transitionToEnd and transitionToStart (2131296967, 2131296968) precede the five transition_
   * names at 2131296969 to 2131296973 because uppercase T sorts before underscore, the same
   * ordering that puts progressBarAutoSend ahead of progress_bar.
   */
  public static final int transitionToEnd = 2131296967;
  public static final int transitionToStart = 2131296968;
  public static final int transition_current_scene = 2131296969;
  public static final int transition_layout_save = 2131296970;
  public static final int transition_position = 2131296971;
  public static final int transition_scene_layoutid_cache = 2131296972;
  public static final int transition_transform = 2131296973;
  public static final int triangle = 2131296974;
  public static final int unchecked = 2131296975;
  public static final int uniform = 2131296976;
  public static final int unlabeled = 2131296977;
  public static final int up = 2131296978;
  public static final int useLogo = 2131296979;
  /**
   * horizontal (2131296596) and horizontal_only (2131296597), and vertical (2131296980) and
   * vertical_only (2131296981): in each pair the _only value is the base value plus one, but the
   * two pairs are 384 apart.
   */
  public static final int vertical = 2131296980;
  public static final int vertical_only = 2131296981;
  public static final int view_offset_helper = 2131296982;
  public static final int view_transition = 2131296983;
  /**
   * visible (2131296984), invisible (2131296613) and gone (2131296586) are spread across the
   * table, so no range or fixed offset links them and each has to be compared on its own.
   */
  public static final int visible = 2131296984;
  public static final int visible_removing_fragment_view_tag = 2131296985;
  public static final int west = 2131296986;
  public static final int withText = 2131296987;
  public static final int wrap = 2131296988;
  /**
   * wrap, wrap_content and wrap_content_constrained are 2131296988 to 2131296990, each prefix just
   * ahead of its longer name; match_constraint and match_parent are 2131296678 and 2131296679, so
   * wrap_content and match_parent are 310 apart.
   */
  public static final int wrap_content = 2131296989;
  public static final int wrap_content_constrained = 2131296990;
  /**
   * left (2131296655), right (2131296776), top (2131296964) and bottom (2131296398) are scattered,
   * while x_left and x_right are adjacent at 2131296991 and 2131296992, so x_right equals x_left +
   * 1.
   */
  public static final int x_left = 2131296991;
  /**
   * x_right holds the largest value, 2131296992, which is 16186655 below Integer.MAX_VALUE
   * (2147483647); continuing the sequence past that many further entries would need a literal
   * outside int range, which the compiler rejects.
   */
  public static final int x_right = 2131296992;
}
