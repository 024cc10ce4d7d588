package app.resources;

/**
 * Holds only int fields and no methods, so every use is a static field read. Being abstract, it
 * cannot be created with new, though it can still be subclassed. Each field name ends in the hex
 * form of that field's value. Keep the two in step when adding or editing an entry, so a number
 * seen in hex can be matched to its name. Because Java forbids two fields with the same name,
 * keeping this rule also keeps every value distinct; the compiler alone would accept two fields
 * holding the same number.
 */
public abstract class ResourceIds {
    /**
     * Worked example of the name rule: 0x7F0800B2 = 0x7F080000 (2131230720) + 0xB2 (178) =
     * 2131230898. These fields are static but not final, so they are not compile-time constants.
     * They cannot serve as switch case labels or annotation values. Other classes read the current
     * value at run time instead of having it copied in when they compile. An assignment anywhere
     * in the program changes what every later reader sees.
     */
    public static int id_7F0800B2 = 2131230898;

    /**
     * Declaration order does not follow numeric order, and it has no effect. Each initializer is a
     * plain literal that depends on no other field, so all of them are set once the class
     * initializes, whatever order they appear in.
     */
    public static int id_7F0801C9 = 2131231177;

    public static int id_7F08024F = 2131231311;

    public static int id_7F0802EA = 2131231466;

    public static int id_7F0803B5 = 2131231669;

    public static int id_7F080408 = 2131231752;

    public static int id_7F0804A6 = 2131231910;

    public static int id_7F080578 = 2131232120;

    public static int id_7F0806B2 = 2131232434;

    public static int id_7F080759 = 2131232601;

    public static int id_7F0807D6 = 2131232726;

    public static int id_7F08080A = 2131232778;

    public static int id_7F08089D = 2131232925;

    public static int id_7F0800B3 = 2131230899;

    public static int id_7F0801CA = 2131231178;

    public static int id_7F080256 = 2131231318;

    public static int id_7F0802EB = 2131231467;

    public static int id_7F0803B7 = 2131231671;

    public static int id_7F080409 = 2131231753;

    public static int id_7F0804A8 = 2131231912;

    public static int id_7F08057F = 2131232127;

    public static int id_7F0806B5 = 2131232437;

    public static int id_7F08075A = 2131232602;

    public static int id_7F0807D7 = 2131232727;

    public static int id_7F08080B = 2131232779;

    public static int id_7F0808A0 = 2131232928;

    public static int id_7F0800B4 = 2131230900;

    public static int id_7F0801CC = 2131231180;

    public static int id_7F080257 = 2131231319;

    public static int id_7F0802EE = 2131231470;

    public static int id_7F0803B8 = 2131231672;

    public static int id_7F08040A = 2131231754;

    public static int id_7F0804AE = 2131231918;

    public static int id_7F080583 = 2131232131;

    public static int id_7F0806B8 = 2131232440;

    public static int id_7F08075B = 2131232603;

    public static int id_7F0807D8 = 2131232728;

    public static int id_7F08080C = 2131232780;

    public static int id_7F0808A3 = 2131232931;

    public static int id_7F0800B5 = 2131230901;

    public static int id_7F0801CD = 2131231181;

    public static int id_7F080259 = 2131231321;

    public static int id_7F0802EF = 2131231471;

    public static int id_7F0803C9 = 2131231689;

    public static int id_7F08040B = 2131231755;

    public static int id_7F0804AF = 2131231919;

    public static int id_7F080584 = 2131232132;

    public static int id_7F0806BB = 2131232443;

    public static int id_7F08075C = 2131232604;

    public static int id_7F0807D9 = 2131232729;

    public static int id_7F08080D = 2131232781;

    public static int id_7F0808AC = 2131232940;

    public static int id_7F0800B9 = 2131230905;

    public static int id_7F0801CE = 2131231182;

    public static int id_7F08025C = 2131231324;

    public static int id_7F0802F0 = 2131231472;

    public static int id_7F0803CA = 2131231690;

    public static int id_7F08040C = 2131231756;

    public static int id_7F0804B2 = 2131231922;

    public static int id_7F080587 = 2131232135;

    public static int id_7F0806BE = 2131232446;

    public static int id_7F08075D = 2131232605;

    public static int id_7F0807DA = 2131232730;

    public static int id_7F08080E = 2131232782;

    public static int id_7F0808AD = 2131232941;

    public static int id_7F0800BA = 2131230906;

    public static int id_7F0801CF = 2131231183;

    public static int id_7F080260 = 2131231328;

    public static int id_7F0802F2 = 2131231474;

    public static int id_7F0803CF = 2131231695;

    public static int id_7F08040D = 2131231757;

    public static int id_7F0804B6 = 2131231926;

    public static int id_7F080588 = 2131232136;

    public static int id_7F0806C1 = 2131232449;

    public static int id_7F08075E = 2131232606;

    public static int id_7F0807DB = 2131232731;

    public static int id_7F08080F = 2131232783;

    public static int id_7F0808BD = 2131232957;

    public static int id_7F0800BB = 2131230907;

    public static int id_7F0801D0 = 2131231184;

    public static int id_7F080264 = 2131231332;

    public static int id_7F0802F3 = 2131231475;

    public static int id_7F0803D4 = 2131231700;

    public static int id_7F08040E = 2131231758;

    public static int id_7F0804B7 = 2131231927;

    public static int id_7F080589 = 2131232137;

    public static int id_7F0806C4 = 2131232452;

    public static int id_7F08075F = 2131232607;

    public static int id_7F0807DC = 2131232732;

    public static int id_7F080810 = 2131232784;

    public static int id_7F0808BE = 2131232958;

    public static int id_7F0800BE = 2131230910;

    public static int id_7F0801D1 = 2131231185;

    public static int id_7F08026E = 2131231342;

    public static int id_7F0802F4 = 2131231476;

    public static int id_7F0803D6 = 2131231702;

    public static int id_7F08040F = 2131231759;

    public static int id_7F0804B8 = 2131231928;

    public static int id_7F0805A9 = 2131232169;

    public static int id_7F0806C7 = 2131232455;

    public static int id_7F080760 = 2131232608;

    public static int id_7F0807DD = 2131232733;

    public static int id_7F080811 = 2131232785;

    public static int id_7F0808C1 = 2131232961;

    public static int id_7F0800BF = 2131230911;

    public static int id_7F0801D2 = 2131231186;

    public static int id_7F080274 = 2131231348;

    public static int id_7F0802F5 = 2131231477;

    public static int id_7F0803D7 = 2131231703;

    public static int id_7F080410 = 2131231760;

    public static int id_7F0804BB = 2131231931;

    public static int id_7F0805AA = 2131232170;

    public static int id_7F0806CA = 2131232458;

    public static int id_7F080761 = 2131232609;

    public static int id_7F0807DE = 2131232734;

    public static int id_7F080812 = 2131232786;

    public static int id_7F0808C2 = 2131232962;

    public static int id_7F0800C1 = 2131230913;

    public static int id_7F0801D3 = 2131231187;

    public static int id_7F080275 = 2131231349;

    public static int id_7F0802F6 = 2131231478;

    public static int id_7F0803DD = 2131231709;

    public static int id_7F080411 = 2131231761;

    public static int id_7F0804BD = 2131231933;

    public static int id_7F0805B4 = 2131232180;

    public static int id_7F0806CD = 2131232461;

    public static int id_7F080762 = 2131232610;

    public static int id_7F0807DF = 2131232735;

    public static int id_7F080813 = 2131232787;

    public static int id_7F0808C7 = 2131232967;

    public static int id_7F0800CB = 2131230923;

    public static int id_7F0801D4 = 2131231188;

    public static int id_7F080276 = 2131231350;

    public static int id_7F0802F7 = 2131231479;

    public static int id_7F0803DE = 2131231710;

    public static int id_7F080412 = 2131231762;

    public static int id_7F0804BE = 2131231934;

    public static int id_7F0805B6 = 2131232182;

    public static int id_7F0806CE = 2131232462;

    public static int id_7F080763 = 2131232611;

    public static int id_7F0807E0 = 2131232736;

    public static int id_7F080814 = 2131232788;

    public static int id_7F0808C8 = 2131232968;

    public static int id_7F0800CF = 2131230927;

    public static int id_7F0801D5 = 2131231189;

    public static int id_7F080277 = 2131231351;

    public static int id_7F0802F9 = 2131231481;

    public static int id_7F0803DF = 2131231711;

    public static int id_7F080413 = 2131231763;

    public static int id_7F0804C2 = 2131231938;

    public static int id_7F0805B7 = 2131232183;

    public static int id_7F0806DD = 2131232477;

    public static int id_7F080764 = 2131232612;

    public static int id_7F0807E1 = 2131232737;

    public static int id_7F080815 = 2131232789;

    public static int id_7F0808C9 = 2131232969;

    public static int id_7F0800D1 = 2131230929;

    public static int id_7F0801D6 = 2131231190;

    public static int id_7F080278 = 2131231352;

    public static int id_7F0802FA = 2131231482;

    public static int id_7F0803E0 = 2131231712;

    public static int id_7F080414 = 2131231764;

    public static int id_7F0804C3 = 2131231939;

    public static int id_7F0805DE = 2131232222;

    public static int id_7F0806DE = 2131232478;

    public static int id_7F080765 = 2131232613;

    public static int id_7F0807E2 = 2131232738;

    public static int id_7F080816 = 2131232790;

    public static int id_7F0808CA = 2131232970;

    public static int id_7F0800D6 = 2131230934;

    public static int id_7F0801D7 = 2131231191;

    public static int id_7F080279 = 2131231353;

    public static int id_7F0802FE = 2131231486;

    public static int id_7F0803E1 = 2131231713;

    public static int id_7F080415 = 2131231765;

    public static int id_7F0804C4 = 2131231940;

    public static int id_7F0805E7 = 2131232231;

    public static int id_7F0806DF = 2131232479;

    public static int id_7F080769 = 2131232617;

    public static int id_7F0807E3 = 2131232739;

    public static int id_7F080817 = 2131232791;

    public static int id_7F0808CC = 2131232972;

    public static int id_7F0800D7 = 2131230935;

    public static int id_7F0801D8 = 2131231192;

    public static int id_7F08027E = 2131231358;

    public static int id_7F080302 = 2131231490;

    public static int id_7F0803E2 = 2131231714;

    public static int id_7F080416 = 2131231766;

    public static int id_7F0804C6 = 2131231942;

    public static int id_7F0805E8 = 2131232232;

    public static int id_7F0806ED = 2131232493;

    public static int id_7F08076A = 2131232618;

    public static int id_7F0807E4 = 2131232740;

    public static int id_7F080818 = 2131232792;

    public static int id_7F0808CD = 2131232973;

    public static int id_7F0800DB = 2131230939;

    public static int id_7F0801D9 = 2131231193;

    public static int id_7F080282 = 2131231362;

    public static int id_7F08030B = 2131231499;

    public static int id_7F0803E3 = 2131231715;

    public static int id_7F080417 = 2131231767;

    public static int id_7F0804CB = 2131231947;

    public static int id_7F0805E9 = 2131232233;

    public static int id_7F0806F2 = 2131232498;

    public static int id_7F08078B = 2131232651;

    public static int id_7F0807E5 = 2131232741;

    public static int id_7F080819 = 2131232793;

    public static int id_7F0808D5 = 2131232981;

    public static int id_7F0800DC = 2131230940;

    public static int id_7F0801DA = 2131231194;

    public static int id_7F080285 = 2131231365;

    public static int id_7F080312 = 2131231506;

    public static int id_7F0803E4 = 2131231716;

    public static int id_7F080418 = 2131231768;

    public static int id_7F0804CC = 2131231948;

    public static int id_7F0805EA = 2131232234;

    public static int id_7F0806FB = 2131232507;

    public static int id_7F080799 = 2131232665;

    public static int id_7F0807E6 = 2131232742;

    public static int id_7F08081A = 2131232794;

    public static int id_7F0808D6 = 2131232982;

    public static int id_7F0800DE = 2131230942;

    public static int id_7F0801DB = 2131231195;

    public static int id_7F080286 = 2131231366;

    public static int id_7F080314 = 2131231508;

    public static int id_7F0803E5 = 2131231717;

    public static int id_7F080419 = 2131231769;

    public static int id_7F0804D7 = 2131231959;

    public static int id_7F0805EB = 2131232235;

    public static int id_7F0806FC = 2131232508;

    public static int id_7F08079C = 2131232668;

    public static int id_7F0807E7 = 2131232743;

    public static int id_7F08081B = 2131232795;

    public static int id_7F0808D7 = 2131232983;

    public static int id_7F0800DF = 2131230943;

    public static int id_7F0801DC = 2131231196;

    public static int id_7F080287 = 2131231367;

    public static int id_7F080316 = 2131231510;

    public static int id_7F0803E6 = 2131231718;

    public static int id_7F08041A = 2131231770;

    public static int id_7F0804DA = 2131231962;

    public static int id_7F0805EC = 2131232236;

    public static int id_7F0806FD = 2131232509;

    public static int id_7F08079D = 2131232669;

    public static int id_7F0807E8 = 2131232744;

    public static int id_7F08081C = 2131232796;

    public static int id_7F0808D8 = 2131232984;

    public static int id_7F0800ED = 2131230957;

    public static int id_7F0801DE = 2131231198;

    public static int id_7F080288 = 2131231368;

    public static int id_7F080317 = 2131231511;

    public static int id_7F0803E7 = 2131231719;

    public static int id_7F08041B = 2131231771;

    public static int id_7F0804DC = 2131231964;

    public static int id_7F0805ED = 2131232237;

    public static int id_7F080704 = 2131232516;

    public static int id_7F0807A1 = 2131232673;

    public static int id_7F0807E9 = 2131232745;

    public static int id_7F08081D = 2131232797;

    public static int id_7F0808D9 = 2131232985;

    public static int id_7F0800EE = 2131230958;

    public static int id_7F0801DF = 2131231199;

    public static int id_7F080289 = 2131231369;

    public static int id_7F080318 = 2131231512;

    public static int id_7F0803E8 = 2131231720;

    public static int id_7F08041C = 2131231772;

    public static int id_7F0804DD = 2131231965;

    public static int id_7F0805EF = 2131232239;

    public static int id_7F080705 = 2131232517;

    public static int id_7F0807A2 = 2131232674;

    public static int id_7F0807EA = 2131232746;

    public static int id_7F08081E = 2131232798;

    public static int id_7F0808DB = 2131232987;

    public static int id_7F0800FD = 2131230973;

    public static int id_7F0801E0 = 2131231200;

    public static int id_7F08028A = 2131231370;

    public static int id_7F080319 = 2131231513;

    public static int id_7F0803E9 = 2131231721;

    public static int id_7F080420 = 2131231776;

    public static int id_7F0804E0 = 2131231968;

    public static int id_7F0805F0 = 2131232240;

    public static int id_7F080706 = 2131232518;

    public static int id_7F0807A3 = 2131232675;

    public static int id_7F0807EB = 2131232747;

    public static int id_7F08081F = 2131232799;

    public static int id_7F0808DC = 2131232988;

    public static int id_7F080100 = 2131230976;

    public static int id_7F0801E1 = 2131231201;

    public static int id_7F08028B = 2131231371;

    public static int id_7F08031C = 2131231516;

    public static int id_7F0803EA = 2131231722;

    public static int id_7F080421 = 2131231777;

    public static int id_7F0804E1 = 2131231969;

    public static int id_7F0805F1 = 2131232241;

    public static int id_7F080709 = 2131232521;

    public static int id_7F0807A4 = 2131232676;

    public static int id_7F0807EC = 2131232748;

    public static int id_7F080820 = 2131232800;

    /**
     * Largest value in the class: 0x8E1 = 2273, and 2131230720 + 2273 = 2131232993. A new entry
     * above this only needs the same 0x7F08 prefix and a hex suffix that matches its value.
     */
    public static int id_7F0808E1 = 2131232993;

    public static int id_7F080101 = 2131230977;

    public static int id_7F0801E5 = 2131231205;

    public static int id_7F08028C = 2131231372;

    public static int id_7F08031D = 2131231517;

    public static int id_7F0803EB = 2131231723;

    public static int id_7F08042B = 2131231787;

    public static int id_7F0804E2 = 2131231970;

    public static int id_7F0805F2 = 2131232242;

    public static int id_7F08070C = 2131232524;

    public static int id_7F0807AB = 2131232683;

    public static int id_7F0807ED = 2131232749;

    public static int id_7F080821 = 2131232801;

    public static int id_7F080110 = 2131230992;

    public static int id_7F0801E6 = 2131231206;

    public static int id_7F08028D = 2131231373;

    public static int id_7F080322 = 2131231522;

    public static int id_7F0803EC = 2131231724;

    public static int id_7F08042C = 2131231788;

    public static int id_7F0804F6 = 2131231990;

    public static int id_7F0805F3 = 2131232243;

    public static int id_7F08070E = 2131232526;

    public static int id_7F0807AC = 2131232684;

    public static int id_7F0807EE = 2131232750;

    public static int id_7F080822 = 2131232802;

    public static int id_7F080119 = 2131231001;

    public static int id_7F0801F5 = 2131231221;

    public static int id_7F08028E = 2131231374;

    public static int id_7F080325 = 2131231525;

    public static int id_7F0803ED = 2131231725;

    public static int id_7F08042D = 2131231789;

    public static int id_7F0804FB = 2131231995;

    public static int id_7F0805F9 = 2131232249;

    public static int id_7F080710 = 2131232528;

    public static int id_7F0807AD = 2131232685;

    public static int id_7F0807EF = 2131232751;

    public static int id_7F080823 = 2131232803;

    /**
     * Smallest value in the class: 0x7B = 123, and 2131230720 + 123 = 2131230843. Every value lies
     * between 0x7F08007B and 0x7F0808E1, so all share the high 16 bits 0x7F08 and differ only in
     * the low 16 bits. With a high byte of 0x7F, each value stays below 0x80000000 and fits a
     * positive int literal. A hex value of 0x80000000 or more would not fit a positive decimal int
     * literal and could only be written as a negative number.
     */
    public static int id_7F08007B = 2131230843;

    public static int id_7F08011B = 2131231003;

    public static int id_7F0801F6 = 2131231222;

    public static int id_7F08028F = 2131231375;

    public static int id_7F08032B = 2131231531;

    public static int id_7F0803EE = 2131231726;

    public static int id_7F08043A = 2131231802;

    public static int id_7F0804FF = 2131231999;

    public static int id_7F0805FA = 2131232250;

    public static int id_7F080712 = 2131232530;

    public static int id_7F0807BC = 2131232700;

    public static int id_7F0807F0 = 2131232752;

    public static int id_7F080824 = 2131232804;

    public static int id_7F08007C = 2131230844;

    public static int id_7F08011E = 2131231006;

    public static int id_7F0801F8 = 2131231224;

    public static int id_7F080299 = 2131231385;

    public static int id_7F08032E = 2131231534;

    public static int id_7F0803EF = 2131231727;

    public static int id_7F08043F = 2131231807;

    public static int id_7F080500 = 2131232000;

    public static int id_7F0805FB = 2131232251;

    public static int id_7F080714 = 2131232532;

    public static int id_7F0807BD = 2131232701;

    public static int id_7F0807F1 = 2131232753;

    public static int id_7F080825 = 2131232805;

    public static int id_7F08007D = 2131230845;

    public static int id_7F08011F = 2131231007;

    public static int id_7F0801FD = 2131231229;

    public static int id_7F08029A = 2131231386;

    public static int id_7F080331 = 2131231537;

    public static int id_7F0803F0 = 2131231728;

    public static int id_7F080446 = 2131231814;

    public static int id_7F080503 = 2131232003;

    public static int id_7F0805FE = 2131232254;

    public static int id_7F080716 = 2131232534;

    public static int id_7F0807BE = 2131232702;

    public static int id_7F0807F2 = 2131232754;

    public static int id_7F080826 = 2131232806;

    public static int id_7F08007E = 2131230846;

    public static int id_7F080120 = 2131231008;

    public static int id_7F080201 = 2131231233;

    public static int id_7F08029C = 2131231388;

    public static int id_7F080333 = 2131231539;

    public static int id_7F0803F1 = 2131231729;

    public static int id_7F08044C = 2131231820;

    public static int id_7F08050D = 2131232013;

    public static int id_7F08060C = 2131232268;

    public static int id_7F08071E = 2131232542;

    public static int id_7F0807BF = 2131232703;

    public static int id_7F0807F3 = 2131232755;

    public static int id_7F080827 = 2131232807;

    public static int id_7F08007F = 2131230847;

    public static int id_7F080121 = 2131231009;

    public static int id_7F080202 = 2131231234;

    public static int id_7F08029D = 2131231389;

    public static int id_7F080334 = 2131231540;

    public static int id_7F0803F2 = 2131231730;

    public static int id_7F08044F = 2131231823;

    public static int id_7F08050E = 2131232014;

    public static int id_7F08060D = 2131232269;

    public static int id_7F08071F = 2131232543;

    public static int id_7F0807C0 = 2131232704;

    public static int id_7F0807F4 = 2131232756;

    public static int id_7F080828 = 2131232808;

    public static int id_7F080080 = 2131230848;

    public static int id_7F080122 = 2131231010;

    public static int id_7F080203 = 2131231235;

    public static int id_7F0802A0 = 2131231392;

    public static int id_7F080336 = 2131231542;

    public static int id_7F0803F3 = 2131231731;

    public static int id_7F080452 = 2131231826;

    public static int id_7F08050F = 2131232015;

    public static int id_7F080614 = 2131232276;

    public static int id_7F080722 = 2131232546;

    public static int id_7F0807C1 = 2131232705;

    public static int id_7F0807F5 = 2131232757;

    public static int id_7F080829 = 2131232809;

    public static int id_7F080081 = 2131230849;

    public static int id_7F080123 = 2131231011;

    public static int id_7F080207 = 2131231239;

    public static int id_7F0802A8 = 2131231400;

    public static int id_7F080338 = 2131231544;

    public static int id_7F0803F4 = 2131231732;

    public static int id_7F080453 = 2131231827;

    public static int id_7F080516 = 2131232022;

    public static int id_7F080619 = 2131232281;

    public static int id_7F080725 = 2131232549;

    public static int id_7F0807C2 = 2131232706;

    public static int id_7F0807F6 = 2131232758;

    public static int id_7F08082A = 2131232810;

    public static int id_7F080082 = 2131230850;

    public static int id_7F080124 = 2131231012;

    public static int id_7F08020D = 2131231245;

    public static int id_7F0802A9 = 2131231401;

    public static int id_7F080341 = 2131231553;

    public static int id_7F0803F5 = 2131231733;

    public static int id_7F080454 = 2131231828;

    public static int id_7F08051F = 2131232031;

    public static int id_7F08061A = 2131232282;

    public static int id_7F08072D = 2131232557;

    public static int id_7F0807C3 = 2131232707;

    public static int id_7F0807F7 = 2131232759;

    public static int id_7F08082B = 2131232811;

    public static int id_7F080083 = 2131230851;

    public static int id_7F080125 = 2131231013;

    public static int id_7F08020E = 2131231246;

    public static int id_7F0802AA = 2131231402;

    public static int id_7F08036A = 2131231594;

    public static int id_7F0803F6 = 2131231734;

    public static int id_7F080468 = 2131231848;

    public static int id_7F080520 = 2131232032;

    public static int id_7F08061D = 2131232285;

    public static int id_7F08072E = 2131232558;

    public static int id_7F0807C4 = 2131232708;

    public static int id_7F0807F8 = 2131232760;

    public static int id_7F08082C = 2131232812;

    public static int id_7F080084 = 2131230852;

    public static int id_7F080126 = 2131231014;

    public static int id_7F08020F = 2131231247;

    public static int id_7F0802AB = 2131231403;

    public static int id_7F08036B = 2131231595;

    public static int id_7F0803F7 = 2131231735;

    public static int id_7F080469 = 2131231849;

    public static int id_7F080521 = 2131232033;

    public static int id_7F08061E = 2131232286;

    public static int id_7F08072F = 2131232559;

    public static int id_7F0807C5 = 2131232709;

    public static int id_7F0807F9 = 2131232761;

    public static int id_7F08082D = 2131232813;

    public static int id_7F080085 = 2131230853;

    public static int id_7F080127 = 2131231015;

    public static int id_7F08021B = 2131231259;

    public static int id_7F0802C4 = 2131231428;

    public static int id_7F080370 = 2131231600;

    public static int id_7F0803F8 = 2131231736;

    public static int id_7F08046B = 2131231851;

    public static int id_7F080539 = 2131232057;

    public static int id_7F080631 = 2131232305;

    public static int id_7F080730 = 2131232560;

    public static int id_7F0807C6 = 2131232710;

    public static int id_7F0807FA = 2131232762;

    public static int id_7F08082E = 2131232814;

    public static int id_7F080097 = 2131230871;

    public static int id_7F08013B = 2131231035;

    public static int id_7F08021C = 2131231260;

    public static int id_7F0802C5 = 2131231429;

    public static int id_7F080373 = 2131231603;

    public static int id_7F0803F9 = 2131231737;

    public static int id_7F08046D = 2131231853;

    public static int id_7F080540 = 2131232064;

    public static int id_7F080646 = 2131232326;

    public static int id_7F080731 = 2131232561;

    public static int id_7F0807C7 = 2131232711;

    public static int id_7F0807FB = 2131232763;

    public static int id_7F08082F = 2131232815;

    public static int id_7F0800A0 = 2131230880;

    public static int id_7F08013C = 2131231036;

    public static int id_7F08021D = 2131231261;

    public static int id_7F0802CE = 2131231438;

    public static int id_7F08037C = 2131231612;

    public static int id_7F0803FA = 2131231738;

    public static int id_7F080470 = 2131231856;

    public static int id_7F080544 = 2131232068;

    public static int id_7F080647 = 2131232327;

    public static int id_7F080732 = 2131232562;

    public static int id_7F0807C8 = 2131232712;

    public static int id_7F0807FC = 2131232764;

    public static int id_7F08086B = 2131232875;

    public static int id_7F0800A2 = 2131230882;

    public static int id_7F080140 = 2131231040;

    public static int id_7F08021E = 2131231262;

    public static int id_7F0802D0 = 2131231440;

    public static int id_7F08037D = 2131231613;

    public static int id_7F0803FB = 2131231739;

    public static int id_7F080472 = 2131231858;

    public static int id_7F080546 = 2131232070;

    public static int id_7F080648 = 2131232328;

    public static int id_7F080733 = 2131232563;

    public static int id_7F0807C9 = 2131232713;

    public static int id_7F0807FD = 2131232765;

    public static int id_7F08086F = 2131232879;

    public static int id_7F0800A3 = 2131230883;

    public static int id_7F080141 = 2131231041;

    public static int id_7F08021F = 2131231263;

    public static int id_7F0802D1 = 2131231441;

    public static int id_7F08038A = 2131231626;

    public static int id_7F0803FC = 2131231740;

    public static int id_7F080473 = 2131231859;

    public static int id_7F080547 = 2131232071;

    public static int id_7F080649 = 2131232329;

    public static int id_7F080734 = 2131232564;

    public static int id_7F0807CA = 2131232714;

    public static int id_7F0807FE = 2131232766;

    public static int id_7F080872 = 2131232882;

    public static int id_7F0800A5 = 2131230885;

    public static int id_7F080142 = 2131231042;

    public static int id_7F08022E = 2131231278;

    public static int id_7F0802D4 = 2131231444;

    public static int id_7F08038B = 2131231627;

    public static int id_7F0803FD = 2131231741;

    public static int id_7F08047C = 2131231868;

    public static int id_7F08054C = 2131232076;

    public static int id_7F08064A = 2131232330;

    public static int id_7F080735 = 2131232565;

    public static int id_7F0807CB = 2131232715;

    public static int id_7F0807FF = 2131232767;

    public static int id_7F080876 = 2131232886;

    public static int id_7F0800A6 = 2131230886;

    public static int id_7F080143 = 2131231043;

    public static int id_7F080232 = 2131231282;

    public static int id_7F0802D5 = 2131231445;

    public static int id_7F08038C = 2131231628;

    public static int id_7F0803FE = 2131231742;

    public static int id_7F08047D = 2131231869;

    public static int id_7F08054D = 2131232077;

    public static int id_7F08064B = 2131232331;

    public static int id_7F080736 = 2131232566;

    public static int id_7F0807CC = 2131232716;

    public static int id_7F080800 = 2131232768;

    public static int id_7F08087D = 2131232893;

    public static int id_7F0800A7 = 2131230887;

    public static int id_7F080145 = 2131231045;

    public static int id_7F080233 = 2131231283;

    public static int id_7F0802D8 = 2131231448;

    public static int id_7F08038F = 2131231631;

    public static int id_7F0803FF = 2131231743;

    public static int id_7F080481 = 2131231873;

    public static int id_7F08054F = 2131232079;

    public static int id_7F08064C = 2131232332;

    public static int id_7F080737 = 2131232567;

    public static int id_7F0807CD = 2131232717;

    public static int id_7F080801 = 2131232769;

    public static int id_7F08087E = 2131232894;

    public static int id_7F0800AA = 2131230890;

    public static int id_7F080179 = 2131231097;

    public static int id_7F080234 = 2131231284;

    public static int id_7F0802D9 = 2131231449;

    public static int id_7F080394 = 2131231636;

    public static int id_7F080400 = 2131231744;

    public static int id_7F080489 = 2131231881;

    public static int id_7F080552 = 2131232082;

    public static int id_7F08064D = 2131232333;

    public static int id_7F080738 = 2131232568;

    public static int id_7F0807CE = 2131232718;

    public static int id_7F080802 = 2131232770;

    public static int id_7F08087F = 2131232895;

    public static int id_7F0800AB = 2131230891;

    public static int id_7F080198 = 2131231128;

    public static int id_7F080235 = 2131231285;

    public static int id_7F0802DA = 2131231450;

    public static int id_7F080395 = 2131231637;

    public static int id_7F080401 = 2131231745;

    public static int id_7F08048A = 2131231882;

    public static int id_7F080553 = 2131232083;

    public static int id_7F08064E = 2131232334;

    public static int id_7F080739 = 2131232569;

    public static int id_7F0807CF = 2131232719;

    public static int id_7F080803 = 2131232771;

    public static int id_7F080880 = 2131232896;

    public static int id_7F0800AC = 2131230892;

    public static int id_7F08019F = 2131231135;

    public static int id_7F080236 = 2131231286;

    public static int id_7F0802DB = 2131231451;

    public static int id_7F080396 = 2131231638;

    public static int id_7F080402 = 2131231746;

    public static int id_7F08048B = 2131231883;

    public static int id_7F080554 = 2131232084;

    public static int id_7F08064F = 2131232335;

    public static int id_7F080741 = 2131232577;

    public static int id_7F0807D0 = 2131232720;

    public static int id_7F080804 = 2131232772;

    public static int id_7F080881 = 2131232897;

    public static int id_7F0800AD = 2131230893;

    public static int id_7F0801A0 = 2131231136;

    public static int id_7F080243 = 2131231299;

    public static int id_7F0802DD = 2131231453;

    public static int id_7F080397 = 2131231639;

    public static int id_7F080403 = 2131231747;

    public static int id_7F080494 = 2131231892;

    public static int id_7F080555 = 2131232085;

    public static int id_7F080651 = 2131232337;

    public static int id_7F080751 = 2131232593;

    public static int id_7F0807D1 = 2131232721;

    public static int id_7F080805 = 2131232773;

    public static int id_7F080882 = 2131232898;

    public static int id_7F0800AE = 2131230894;

    public static int id_7F0801A1 = 2131231137;

    public static int id_7F080244 = 2131231300;

    public static int id_7F0802DE = 2131231454;

    public static int id_7F0803AE = 2131231662;

    public static int id_7F080404 = 2131231748;

    public static int id_7F080498 = 2131231896;

    public static int id_7F080556 = 2131232086;

    public static int id_7F0806A6 = 2131232422;

    public static int id_7F080753 = 2131232595;

    public static int id_7F0807D2 = 2131232722;

    public static int id_7F080806 = 2131232774;

    public static int id_7F080883 = 2131232899;

    public static int id_7F0800AF = 2131230895;

    public static int id_7F0801AA = 2131231146;

    public static int id_7F080245 = 2131231301;

    public static int id_7F0802DF = 2131231455;

    public static int id_7F0803B2 = 2131231666;

    public static int id_7F080405 = 2131231749;

    public static int id_7F0804A3 = 2131231907;

    public static int id_7F080557 = 2131232087;

    public static int id_7F0806A9 = 2131232425;

    public static int id_7F080754 = 2131232596;

    public static int id_7F0807D3 = 2131232723;

    public static int id_7F080807 = 2131232775;

    public static int id_7F080888 = 2131232904;

    public static int id_7F0800B0 = 2131230896;

    public static int id_7F0801B1 = 2131231153;

    public static int id_7F080246 = 2131231302;

    public static int id_7F0802E8 = 2131231464;

    public static int id_7F0803B3 = 2131231667;

    public static int id_7F080406 = 2131231750;

    public static int id_7F0804A4 = 2131231908;

    public static int id_7F080558 = 2131232088;

    public static int id_7F0806AA = 2131232426;

    public static int id_7F080756 = 2131232598;

    public static int id_7F0807D4 = 2131232724;

    public static int id_7F080808 = 2131232776;

    public static int id_7F080899 = 2131232921;

    public static int id_7F0800B1 = 2131230897;

    public static int id_7F0801C4 = 2131231172;

    public static int id_7F080249 = 2131231305;

    public static int id_7F0802E9 = 2131231465;

    public static int id_7F0803B4 = 2131231668;

    public static int id_7F080407 = 2131231751;

    public static int id_7F0804A5 = 2131231909;

    public static int id_7F080577 = 2131232119;

    public static int id_7F0806AD = 2131232429;

    public static int id_7F080757 = 2131232599;

    public static int id_7F0807D5 = 2131232725;

    public static int id_7F080809 = 2131232777;

    /**
     * The last field follows the same rule: 0x89A = 2202, and 2131230720 + 2202 = 2131232922.
     */
    public static int id_7F08089A = 2131232922;
}
