/*
 * Holds integer Android resource identifiers as public static fields of one holder type, so other
 * code can read them by field name. The first block pairs each field with a literal whose
 * hexadecimal form is spelled in its name: id_7F0800B2 = 0x7F080000 + 0xB2 = 2131230720 + 178 =
 * 2131230898. The second block copies drawable, view-id and string entries from the imported R
 * while the class initializes. No field is final, so an assignment anywhere changes the value that
 * every later read in the process sees.
 */
package app.resources;

import ws.cysano.im.R;

/**
 * Declared abstract with no abstract members, so no code can create an instance with new
 * ResourceIds(). The type only groups static fields, although a subclass could still be declared
 * and would inherit them.
 */
public abstract class ResourceIds {
    /**
     * In Android's well-known 0xPPTTEEEE packing of resource ids, 0x7F marks the application
     * package and 0x08 the type index, so every numbered field shares one type and differs only in
     * the low 16-bit entry. A top byte below 0x80 keeps the int positive: 2131230898 is under
     * Integer.MAX_VALUE, 2147483647. Because the field is not final it is not a compile-time
     * constant, so it cannot serve as a switch case label, and readers load the current value at
     * run time.
     */
    public static int id_7F0800B2 = 2131230898;

    /**
     * Declaration order is not numeric order: this entry follows 0x7F0800B2 but sits 0x1C9 - 0xB2
     * = 457 - 178 = 279 entries further on. Look entries up by name, never by their position in
     * the class.
     */
    public static int id_7F0801C9 = 2131231177;

    /**
     * 0x24F = 2 * 256 + 79 = 591, and 2131230720 + 591 = 2131231311; any new numbered entry must
     * be derived the same way so that its name and value keep agreeing.
     */
    public static int id_7F08024F = 2131231311;

    /**
     * 0x2EA = 746, giving 2131231466. Within the first row each entry's value climbs, but the
     * steps between entries are uneven: 591 to 746 here is a jump of 155.
     */
    public static int id_7F0802EA = 2131231466;

    /**
     * 0x3B5 = 768 + 181 = 949, so the value is 2131230720 + 949 = 2131231669.
     */
    public static int id_7F0803B5 = 2131231669;

    /**
     * 0x408 = 1024 + 8 = 1032, giving 2131231752; crossing from 0x3B5 to 0x408 changes the third
     * hex digit, yet the packing stays plain addition onto 0x7F080000.
     */
    public static int id_7F080408 = 2131231752;

    /**
     * 0x4A6 = 1024 + 166 = 1190, so the value is 2131231910.
     */
    public static int id_7F0804A6 = 2131231910;

    /**
     * 0x578 = 1280 + 120 = 1400, giving 2131232120. Its value is one above id_7F080577, the entry
     * that closes the matching column in the last row, so neighbouring values can sit at opposite
     * ends of the class.
     */
    public static int id_7F080578 = 2131232120;

    /**
     * 0x6B2 = 1536 + 178 = 1714, giving 2131232434; the low byte 0xB2 matches the row's first
     * entry, but the two values differ by 0x600 = 1536.
     */
    public static int id_7F0806B2 = 2131232434;

    /**
     * 0x759 = 1792 + 89 = 1881, so the value is 2131232601.
     */
    public static int id_7F080759 = 2131232601;

    /**
     * 0x7D6 = 1792 + 214 = 2006, so the value is 2131232726.
     */
    public static int id_7F0807D6 = 2131232726;

    /**
     * 0x80A = 2048 + 10 = 2058, so the value is 2131232778.
     */
    public static int id_7F08080A = 2131232778;

    /**
     * 0x89D = 2048 + 157 = 2205, giving 2131232925, the largest value in the first row.
     */
    public static int id_7F08089D = 2131232925;

    /**
     * A second row of thirteen starts here. Each entry is the next value in its column after the
     * entry above: 0xB3 = 179 gives 2131230899, exactly one above id_7F0800B2, so a one-step
     * difference in the name means a one-step difference in the value.
     */
    public static int id_7F0800B3 = 2131230899;

    /**
     * One above id_7F0801C9: 0x1CA = 458, giving 2131231178.
     */
    public static int id_7F0801CA = 2131231178;

    /**
     * Columns do not step by one: 0x256 - 0x24F = 7, so the value 2131231318 is 7 above the entry
     * in the same column one row earlier.
     */
    public static int id_7F080256 = 2131231318;

    public static int id_7F0802EB = 2131231467;

    /**
     * Skips 0x3B6: 0x3B7 = 951, giving 2131231671, two above id_7F0803B5.
     */
    public static int id_7F0803B7 = 2131231671;

    public static int id_7F080409 = 2131231753;

    /**
     * 0x4A8 = 1024 + 168 = 1192, so the value is 2131231912.
     */
    public static int id_7F0804A8 = 2131231912;

    /**
     * 0x57F = 1280 + 127 = 1407, giving 2131232127, seven above id_7F080578.
     */
    public static int id_7F08057F = 2131232127;

    public static int id_7F0806B5 = 2131232437;

    public static int id_7F08075A = 2131232602;

    public static int id_7F0807D7 = 2131232727;

    public static int id_7F08080B = 2131232779;

    /**
     * 0x8A0 = 2048 + 160 = 2208, so the value is 2131232928; it continues the last column upward
     * from 0x89D.
     */
    public static int id_7F0808A0 = 2131232928;

    /**
     * The third row opens at 0xB4 = 180, giving 2131230900. Counting rows this way only describes
     * the layout; no code here depends on it.
     */
    public static int id_7F0800B4 = 2131230900;

    /**
     * 0x1CC = 460 skips 0x1CB, so the value 2131231180 is two above id_7F0801CA.
     */
    public static int id_7F0801CC = 2131231180;

    public static int id_7F080257 = 2131231319;

    public static int id_7F0802EE = 2131231470;

    public static int id_7F0803B8 = 2131231672;

    public static int id_7F08040A = 2131231754;

    /**
     * 0x4AE = 1024 + 174 = 1198, giving 2131231918.
     */
    public static int id_7F0804AE = 2131231918;

    public static int id_7F080583 = 2131232131;

    public static int id_7F0806B8 = 2131232440;

    public static int id_7F08075B = 2131232603;

    public static int id_7F0807D8 = 2131232728;

    public static int id_7F08080C = 2131232780;

    /**
     * 0x8A3 = 2211, so the value is 2131232931.
     */
    public static int id_7F0808A3 = 2131232931;

    /**
     * Fourth row: 0xB5 = 181, giving 2131230901.
     */
    public static int id_7F0800B5 = 2131230901;

    public static int id_7F0801CD = 2131231181;

    public static int id_7F080259 = 2131231321;

    public static int id_7F0802EF = 2131231471;

    /**
     * 0x3C9 = 768 + 201 = 969, giving 2131231689; this column jumps 0x11 = 17 from id_7F0803B8.
     */
    public static int id_7F0803C9 = 2131231689;

    public static int id_7F08040B = 2131231755;

    public static int id_7F0804AF = 2131231919;

    public static int id_7F080584 = 2131232132;

    public static int id_7F0806BB = 2131232443;

    public static int id_7F08075C = 2131232604;

    public static int id_7F0807D9 = 2131232729;

    public static int id_7F08080D = 2131232781;

    /**
     * 0x8AC = 2048 + 172 = 2220, so the value is 2131232940.
     */
    public static int id_7F0808AC = 2131232940;

    /**
     * 0xB9 = 185, giving 2131230905; the first column skips 0xB6 through 0xB8, so those three
     * values have no field in this class.
     */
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

    /**
     * 0x8AD = 2221, giving 2131232941.
     */
    public static int id_7F0808AD = 2131232941;

    /**
     * 0xBA = 186, so the value is 2131230906.
     */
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

    /**
     * 0x8BD = 2048 + 189 = 2237, giving 2131232957.
     */
    public static int id_7F0808BD = 2131232957;

    /**
     * 0xBB = 187, so the value is 2131230907.
     */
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

    /**
     * 0xBE = 190, giving 2131230910.
     */
    public static int id_7F0800BE = 2131230910;

    public static int id_7F0801D1 = 2131231185;

    public static int id_7F08026E = 2131231342;

    public static int id_7F0802F4 = 2131231476;

    public static int id_7F0803D6 = 2131231702;

    public static int id_7F08040F = 2131231759;

    public static int id_7F0804B8 = 2131231928;

    /**
     * 0x5A9 = 1280 + 169 = 1449, giving 2131232169; this column jumps 32 from id_7F080589.
     */
    public static int id_7F0805A9 = 2131232169;

    public static int id_7F0806C7 = 2131232455;

    public static int id_7F080760 = 2131232608;

    public static int id_7F0807DD = 2131232733;

    public static int id_7F080811 = 2131232785;

    public static int id_7F0808C1 = 2131232961;

    /**
     * 0xBF = 191, so the value is 2131230911.
     */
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

    /**
     * 0xC1 = 193, giving 2131230913.
     */
    public static int id_7F0800C1 = 2131230913;

    public static int id_7F0801D3 = 2131231187;

    public static int id_7F080275 = 2131231349;

    public static int id_7F0802F6 = 2131231478;

    public static int id_7F0803DD = 2131231709;

    public static int id_7F080411 = 2131231761;

    public static int id_7F0804BD = 2131231933;

    public static int id_7F0805B4 = 2131232180;

    /**
     * 0x6CD = 1536 + 205 = 1741, so the value is 2131232461.
     */
    public static int id_7F0806CD = 2131232461;

    public static int id_7F080762 = 2131232610;

    public static int id_7F0807DF = 2131232735;

    public static int id_7F080813 = 2131232787;

    public static int id_7F0808C7 = 2131232967;

    /**
     * 0xCB = 203, giving 2131230923.
     */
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

    /**
     * 0xCF = 207, so the value is 2131230927.
     */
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

    /**
     * 0xD1 = 209, giving 2131230929.
     */
    public static int id_7F0800D1 = 2131230929;

    public static int id_7F0801D6 = 2131231190;

    public static int id_7F080278 = 2131231352;

    public static int id_7F0802FA = 2131231482;

    public static int id_7F0803E0 = 2131231712;

    public static int id_7F080414 = 2131231764;

    public static int id_7F0804C3 = 2131231939;

    /**
     * 0x5DE = 1280 + 222 = 1502, giving 2131232222.
     */
    public static int id_7F0805DE = 2131232222;

    public static int id_7F0806DE = 2131232478;

    public static int id_7F080765 = 2131232613;

    public static int id_7F0807E2 = 2131232738;

    public static int id_7F080816 = 2131232790;

    public static int id_7F0808CA = 2131232970;

    /**
     * 0xD6 = 214, so the value is 2131230934.
     */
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

    /**
     * 0xD7 = 215, giving 2131230935.
     */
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

    /**
     * 0xDB = 219, so the value is 2131230939.
     */
    public static int id_7F0800DB = 2131230939;

    public static int id_7F0801D9 = 2131231193;

    public static int id_7F080282 = 2131231362;

    public static int id_7F08030B = 2131231499;

    public static int id_7F0803E3 = 2131231715;

    public static int id_7F080417 = 2131231767;

    public static int id_7F0804CB = 2131231947;

    public static int id_7F0805E9 = 2131232233;

    public static int id_7F0806F2 = 2131232498;

    /**
     * 0x78B = 1792 + 139 = 1931, giving 2131232651; the column jumps from 0x76A to 0x78B.
     */
    public static int id_7F08078B = 2131232651;

    public static int id_7F0807E5 = 2131232741;

    public static int id_7F080819 = 2131232793;

    public static int id_7F0808D5 = 2131232981;

    /**
     * 0xDC = 220, giving 2131230940.
     */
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

    /**
     * 0x8D6 = 2048 + 214 = 2262, so the value is 2131232982.
     */
    public static int id_7F0808D6 = 2131232982;

    /**
     * 0xDE = 222, giving 2131230942.
     */
    public static int id_7F0800DE = 2131230942;

    public static int id_7F0801DB = 2131231195;

    public static int id_7F080286 = 2131231366;

    public static int id_7F080314 = 2131231508;

    public static int id_7F0803E5 = 2131231717;

    public static int id_7F080419 = 2131231769;

    /**
     * 0x4D7 = 1024 + 215 = 1239, giving 2131231959.
     */
    public static int id_7F0804D7 = 2131231959;

    public static int id_7F0805EB = 2131232235;

    public static int id_7F0806FC = 2131232508;

    public static int id_7F08079C = 2131232668;

    public static int id_7F0807E7 = 2131232743;

    public static int id_7F08081B = 2131232795;

    public static int id_7F0808D7 = 2131232983;

    /**
     * 0xDF = 223, so the value is 2131230943.
     */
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

    /**
     * 0xED = 237, giving 2131230957.
     */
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

    /**
     * 0x7E9 = 1792 + 233 = 2025, giving 2131232745.
     */
    public static int id_7F0807E9 = 2131232745;

    public static int id_7F08081D = 2131232797;

    public static int id_7F0808D9 = 2131232985;

    /**
     * 0xEE = 238, so the value is 2131230958.
     */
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

    /**
     * 0xFD = 253, giving 2131230973.
     */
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

    /**
     * 0x100 = 256, so the value is 2131230976, only 3 above id_7F0800FD even though the name gains
     * a digit. Values grow by plain addition across hex digit boundaries.
     */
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
     * 0x8E1 = 2048 + 225 = 2273, giving 2131232993, the largest numbered value in the class.
     */
    public static int id_7F0808E1 = 2131232993;

    /**
     * This row holds twelve entries, not thirteen: the last column ends at 0x8E1 above, so rows
     * from here to the next long row are one field shorter.
     */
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

    /**
     * 0x110 = 272, giving 2131230992.
     */
    public static int id_7F080110 = 2131230992;

    public static int id_7F0801E6 = 2131231206;

    public static int id_7F08028D = 2131231373;

    public static int id_7F080322 = 2131231522;

    public static int id_7F0803EC = 2131231724;

    public static int id_7F08042C = 2131231788;

    /**
     * 0x4F6 = 1024 + 246 = 1270, so the value is 2131231990.
     */
    public static int id_7F0804F6 = 2131231990;

    public static int id_7F0805F3 = 2131232243;

    public static int id_7F08070E = 2131232526;

    public static int id_7F0807AC = 2131232684;

    public static int id_7F0807EE = 2131232750;

    public static int id_7F080822 = 2131232802;

    /**
     * 0x119 = 281, giving 2131231001.
     */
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
     * 0x7B = 123, giving 2131230843, the smallest numbered value in the class. Rows again hold
     * thirteen entries because a new, lower leading column starts here.
     */
    public static int id_7F08007B = 2131230843;

    /**
     * 0x11B = 283, so the value is 2131231003, two above id_7F080119 in the row before.
     */
    public static int id_7F08011B = 2131231003;

    public static int id_7F0801F6 = 2131231222;

    public static int id_7F08028F = 2131231375;

    public static int id_7F08032B = 2131231531;

    public static int id_7F0803EE = 2131231726;

    public static int id_7F08043A = 2131231802;

    public static int id_7F0804FF = 2131231999;

    public static int id_7F0805FA = 2131232250;

    /**
     * 0x712 = 1792 + 18 = 1810, giving 2131232530.
     */
    public static int id_7F080712 = 2131232530;

    public static int id_7F0807BC = 2131232700;

    public static int id_7F0807F0 = 2131232752;

    public static int id_7F080824 = 2131232804;

    /**
     * 0x7C = 124, giving 2131230844.
     */
    public static int id_7F08007C = 2131230844;

    public static int id_7F08011E = 2131231006;

    public static int id_7F0801F8 = 2131231224;

    public static int id_7F080299 = 2131231385;

    public static int id_7F08032E = 2131231534;

    public static int id_7F0803EF = 2131231727;

    public static int id_7F08043F = 2131231807;

    /**
     * 0x500 = 1280, so the value is 2131232000.
     */
    public static int id_7F080500 = 2131232000;

    public static int id_7F0805FB = 2131232251;

    public static int id_7F080714 = 2131232532;

    public static int id_7F0807BD = 2131232701;

    public static int id_7F0807F1 = 2131232753;

    public static int id_7F080825 = 2131232805;

    /**
     * 0x7D = 125, giving 2131230845.
     */
    public static int id_7F08007D = 2131230845;

    public static int id_7F08011F = 2131231007;

    public static int id_7F0801FD = 2131231229;

    public static int id_7F08029A = 2131231386;

    public static int id_7F080331 = 2131231537;

    public static int id_7F0803F0 = 2131231728;

    /**
     * 0x446 = 1024 + 70 = 1094, so the value is 2131231814.
     */
    public static int id_7F080446 = 2131231814;

    public static int id_7F080503 = 2131232003;

    public static int id_7F0805FE = 2131232254;

    public static int id_7F080716 = 2131232534;

    public static int id_7F0807BE = 2131232702;

    public static int id_7F0807F2 = 2131232754;

    public static int id_7F080826 = 2131232806;

    /**
     * 0x7E = 126, giving 2131230846.
     */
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

    /**
     * 0x7F = 127, giving 2131230847; the low byte here equals the top byte of every id, but the
     * two play different parts in the packed value.
     */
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

    /**
     * 0x80 = 128, so the value is 2131230848.
     */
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

    /**
     * 0x81 = 129, giving 2131230849.
     */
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

    /**
     * 0x7F6 = 1792 + 246 = 2038, giving 2131232758.
     */
    public static int id_7F0807F6 = 2131232758;

    public static int id_7F08082A = 2131232810;

    /**
     * 0x82 = 130, so the value is 2131230850.
     */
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

    /**
     * 0x83 = 131, giving 2131230851.
     */
    public static int id_7F080083 = 2131230851;

    public static int id_7F080125 = 2131231013;

    public static int id_7F08020E = 2131231246;

    public static int id_7F0802AA = 2131231402;

    /**
     * 0x36A = 768 + 106 = 874, giving 2131231594; this column jumps 41 from id_7F080341.
     */
    public static int id_7F08036A = 2131231594;

    public static int id_7F0803F6 = 2131231734;

    public static int id_7F080468 = 2131231848;

    public static int id_7F080520 = 2131232032;

    public static int id_7F08061D = 2131232285;

    public static int id_7F08072E = 2131232558;

    public static int id_7F0807C4 = 2131232708;

    public static int id_7F0807F8 = 2131232760;

    public static int id_7F08082C = 2131232812;

    /**
     * 0x84 = 132, so the value is 2131230852.
     */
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

    /**
     * 0x85 = 133, giving 2131230853.
     */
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

    /**
     * 0x97 = 151, giving 2131230871; the leading column skips 0x86 through 0x96 here.
     */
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

    /**
     * 0xA0 = 160, so the value is 2131230880.
     */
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

    /**
     * 0x86B = 2048 + 107 = 2155, giving 2131232875. A new last column starts here with values
     * below the earlier last column's 0x89D and up.
     */
    public static int id_7F08086B = 2131232875;

    /**
     * 0xA2 = 162, giving 2131230882.
     */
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

    /**
     * 0xA3 = 163, so the value is 2131230883.
     */
    public static int id_7F0800A3 = 2131230883;

    public static int id_7F080141 = 2131231041;

    public static int id_7F08021F = 2131231263;

    public static int id_7F0802D1 = 2131231441;

    /**
     * 0x38A = 768 + 138 = 906, giving 2131231626.
     */
    public static int id_7F08038A = 2131231626;

    public static int id_7F0803FC = 2131231740;

    public static int id_7F080473 = 2131231859;

    public static int id_7F080547 = 2131232071;

    public static int id_7F080649 = 2131232329;

    public static int id_7F080734 = 2131232564;

    public static int id_7F0807CA = 2131232714;

    public static int id_7F0807FE = 2131232766;

    public static int id_7F080872 = 2131232882;

    /**
     * 0xA5 = 165, giving 2131230885.
     */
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

    /**
     * 0x7FF = 2047, giving 2131232767.
     */
    public static int id_7F0807FF = 2131232767;

    public static int id_7F080876 = 2131232886;

    /**
     * 0xA6 = 166, so the value is 2131230886.
     */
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

    /**
     * 0x800 = 2048, giving 2131232768, exactly one above id_7F0807FF even though every hex digit
     * of the offset changes.
     */
    public static int id_7F080800 = 2131232768;

    public static int id_7F08087D = 2131232893;

    /**
     * 0xA7 = 167, giving 2131230887.
     */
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

    /**
     * 0xAA = 170, so the value is 2131230890.
     */
    public static int id_7F0800AA = 2131230890;

    /**
     * 0x179 = 256 + 121 = 377, giving 2131231097; this column jumps 90 from id_7F080145.
     */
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

    /**
     * 0xAB = 171, giving 2131230891.
     */
    public static int id_7F0800AB = 2131230891;

    /**
     * 0x198 = 256 + 152 = 408, so the value is 2131231128.
     */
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

    /**
     * 0xAC = 172, giving 2131230892.
     */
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

    /**
     * 0x881 = 2048 + 129 = 2177, giving 2131232897.
     */
    public static int id_7F080881 = 2131232897;

    /**
     * 0xAD = 173, so the value is 2131230893.
     */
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

    /**
     * 0xAE = 174, giving 2131230894.
     */
    public static int id_7F0800AE = 2131230894;

    public static int id_7F0801A1 = 2131231137;

    public static int id_7F080244 = 2131231300;

    public static int id_7F0802DE = 2131231454;

    public static int id_7F0803AE = 2131231662;

    public static int id_7F080404 = 2131231748;

    public static int id_7F080498 = 2131231896;

    public static int id_7F080556 = 2131232086;

    /**
     * 0x6A6 = 1536 + 166 = 1702, giving 2131232422.
     */
    public static int id_7F0806A6 = 2131232422;

    public static int id_7F080753 = 2131232595;

    public static int id_7F0807D2 = 2131232722;

    public static int id_7F080806 = 2131232774;

    public static int id_7F080883 = 2131232899;

    /**
     * 0xAF = 175, so the value is 2131230895.
     */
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

    /**
     * 0x888 = 2048 + 136 = 2184, giving 2131232904.
     */
    public static int id_7F080888 = 2131232904;

    /**
     * 0xB0 = 176, giving 2131230896.
     */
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

    /**
     * 0x899 = 2048 + 153 = 2201, so the value is 2131232921.
     */
    public static int id_7F080899 = 2131232921;

    /**
     * The final row: 0xB1 = 177 gives 2131230897, one below id_7F0800B2 that opens the class, so
     * the leading columns run in a loop from the last row back to the first.
     */
    public static int id_7F0800B1 = 2131230897;

    /**
     * 0x1C4 = 256 + 196 = 452, giving 2131231172, five below id_7F0801C9 in the first row.
     */
    public static int id_7F0801C4 = 2131231172;

    public static int id_7F080249 = 2131231305;

    public static int id_7F0802E9 = 2131231465;

    public static int id_7F0803B4 = 2131231668;

    public static int id_7F080407 = 2131231751;

    public static int id_7F0804A5 = 2131231909;

    /**
     * 0x577 = 1280 + 119 = 1399, giving 2131232119, one below id_7F080578 in the first row.
     */
    public static int id_7F080577 = 2131232119;

    public static int id_7F0806AD = 2131232429;

    public static int id_7F080757 = 2131232599;

    public static int id_7F0807D5 = 2131232725;

    public static int id_7F080809 = 2131232777;

    /**
     * 0x89A = 2048 + 154 = 2202, giving 2131232922, three below id_7F08089D. As long as each name
     * keeps spelling its value, Java's ban on two fields with one name also keeps the numbered
     * values distinct.
     */
    public static int id_7F08089A = 2131232922;

    /**
     * The named entries below take their values from the generated R when the class loads; the
     * rule tying a name to its number holds for the numbered entries above only.
     */
    public static int acc_row_bk = R.drawable.acc_row_bk;
    /**
     * Holds a drawable id, not a colour value, whatever the name suggests. Passing it where a
     * colour int is expected would pass this id number instead.
     */
    public static int acc_row_color = R.drawable.acc_row_color;
    /**
     * The named block runs in name order with letter case ignored, and kinds are mixed: drawable,
     * view id and string entries sit side by side, so only the R.type on the right tells a caller
     * which API the value fits.
     */
    public static int actionbutton_disable_bg = R.drawable.actionbutton_disable_bg;
    public static int actionbutton_enable_selector = R.drawable.actionbutton_enable_selector;
    /**
     * The first view-id entry: it comes from R.id, so it fits lookups such as findViewById and
     * gives nothing useful when handed to a drawable or string API.
     */
    public static int activate_btn = R.id.activate_btn;
    public static int ad_banner_360 = R.drawable.ad_banner_360;
    public static int ad_banner_91 = R.drawable.ad_banner_91;
    public static int ad_banner_91_android = R.drawable.ad_banner_91_android;
    public static int add_friend_btn = R.id.add_friend_btn;
    /**
     * Camel-case field names often stand for snake-case resource names, as in addButtonNormal for
     * add_button_normal, so searching by the resource name needs the snake form.
     */
    public static int addButtonNormal = R.drawable.add_button_normal;
    public static int addButtonPressed = R.drawable.add_button_pressed;
    public static int addMemberBackground = R.drawable.add_member_background;
    public static int addphoto = R.drawable.addphoto;
    public static int addvideo = R.drawable.addvideo;
    public static int alphabeticBar = R.id.alphabeticBar;
    /**
     * Sixty-four fields, animationFrame01 through animationFrame64, each named with two digits and
     * bound to the matching numbered drawable. They are separate fields, not an array, so code
     * that walks frames by index must map each index to a field itself.
     */
    public static int animationFrame01 = R.drawable.animation_frame01;
    public static int animationFrame02 = R.drawable.animation_frame02;
    public static int animationFrame03 = R.drawable.animation_frame03;
    public static int animationFrame04 = R.drawable.animation_frame04;
    public static int animationFrame05 = R.drawable.animation_frame05;
    public static int animationFrame06 = R.drawable.animation_frame06;
    public static int animationFrame07 = R.drawable.animation_frame07;
    public static int animationFrame08 = R.drawable.animation_frame08;
    public static int animationFrame09 = R.drawable.animation_frame09;
    public static int animationFrame10 = R.drawable.animation_frame10;
    public static int animationFrame11 = R.drawable.animation_frame11;
    public static int animationFrame12 = R.drawable.animation_frame12;
    public static int animationFrame13 = R.drawable.animation_frame13;
    public static int animationFrame14 = R.drawable.animation_frame14;
    public static int animationFrame15 = R.drawable.animation_frame15;
    public static int animationFrame16 = R.drawable.animation_frame16;
    public static int animationFrame17 = R.drawable.animation_frame17;
    public static int animationFrame18 = R.drawable.animation_frame18;
    public static int animationFrame19 = R.drawable.animation_frame19;
    public static int animationFrame20 = R.drawable.animation_frame20;
    public static int animationFrame21 = R.drawable.animation_frame21;
    public static int animationFrame22 = R.drawable.animation_frame22;
    public static int animationFrame23 = R.drawable.animation_frame23;
    public static int animationFrame24 = R.drawable.animation_frame24;
    public static int animationFrame25 = R.drawable.animation_frame25;
    public static int animationFrame26 = R.drawable.animation_frame26;
    public static int animationFrame27 = R.drawable.animation_frame27;
    public static int animationFrame28 = R.drawable.animation_frame28;
    public static int animationFrame29 = R.drawable.animation_frame29;
    public static int animationFrame30 = R.drawable.animation_frame30;
    public static int animationFrame31 = R.drawable.animation_frame31;
    public static int animationFrame32 = R.drawable.animation_frame32;
    public static int animationFrame33 = R.drawable.animation_frame33;
    public static int animationFrame34 = R.drawable.animation_frame34;
    public static int animationFrame35 = R.drawable.animation_frame35;
    public static int animationFrame36 = R.drawable.animation_frame36;
    public static int animationFrame37 = R.drawable.animation_frame37;
    public static int animationFrame38 = R.drawable.animation_frame38;
    public static int animationFrame39 = R.drawable.animation_frame39;
    public static int animationFrame40 = R.drawable.animation_frame40;
    public static int animationFrame41 = R.drawable.animation_frame41;
    public static int animationFrame42 = R.drawable.animation_frame42;
    public static int animationFrame43 = R.drawable.animation_frame43;
    public static int animationFrame44 = R.drawable.animation_frame44;
    public static int animationFrame45 = R.drawable.animation_frame45;
    public static int animationFrame46 = R.drawable.animation_frame46;
    public static int animationFrame47 = R.drawable.animation_frame47;
    public static int animationFrame48 = R.drawable.animation_frame48;
    public static int animationFrame49 = R.drawable.animation_frame49;
    public static int animationFrame50 = R.drawable.animation_frame50;
    public static int animationFrame51 = R.drawable.animation_frame51;
    public static int animationFrame52 = R.drawable.animation_frame52;
    public static int animationFrame53 = R.drawable.animation_frame53;
    public static int animationFrame54 = R.drawable.animation_frame54;
    public static int animationFrame55 = R.drawable.animation_frame55;
    public static int animationFrame56 = R.drawable.animation_frame56;
    public static int animationFrame57 = R.drawable.animation_frame57;
    public static int animationFrame58 = R.drawable.animation_frame58;
    public static int animationFrame59 = R.drawable.animation_frame59;
    public static int animationFrame60 = R.drawable.animation_frame60;
    public static int animationFrame61 = R.drawable.animation_frame61;
    public static int animationFrame62 = R.drawable.animation_frame62;
    public static int animationFrame63 = R.drawable.animation_frame63;
    public static int animationFrame64 = R.drawable.animation_frame64;
    public static int app_circle_default_icon = R.drawable.app_circle_default_icon;
    /**
     * Sorting by name puts these in the order Five, Four, One, Six, Three, Two, so position in the
     * class says nothing about numeric order.
     */
    public static int appLockPreviewFive = R.drawable.app_lock_preview_five;
    public static int appLockPreviewFour = R.drawable.app_lock_preview_four;
    public static int appLockPreviewOne = R.drawable.app_lock_preview_one;
    public static int appLockPreviewSix = R.drawable.app_lock_preview_six;
    public static int appLockPreviewThree = R.drawable.app_lock_preview_three;
    public static int appLockPreviewTwo = R.drawable.app_lock_preview_two;
    public static int arrow_collapsed = R.drawable.arrow_collapsed;
    public static int arrow_expanded = R.drawable.arrow_expanded;
    public static int audioOffIcon = R.drawable.audio_off_icon;
    public static int audioOnIcon = R.drawable.audio_on_icon;
    /**
     * backButton and BackImageView are two different view ids, and the capital letter is part of
     * the field name.
     */
    public static int backButton = R.id.backButton;
    public static int BackImageView = R.id.BackImageView;
    public static int backup_action_button_bg = R.drawable.backup_action_button_bg;
    public static int baiheCancelButtonBg = R.drawable.baihe_cancel_button_bg;
    public static int baiheUpgradeButtonBg = R.drawable.baihe_upgrade_button_bg;
    public static int basic_plan_icon = R.drawable.basic_plan_icon;
    public static int basic_vault_icon = R.drawable.basic_vault_icon;
    public static int bottom_expression = R.drawable.bottom_expression;
    public static int bottom_expression_selected = R.drawable.bottom_expression_selected;
    public static int bottom_layout = R.id.bottom_layout;
    public static int bottom_talk = R.drawable.bottom_talk;
    public static int bottom_talk_selected = R.drawable.bottom_talk_selected;
    public static int bottomBackground = R.drawable.bottom_background;
    public static int bottomBarDisabledBg = R.drawable.bottom_bar_disabled_bg;
    public static int bottomBarEnabledBg = R.drawable.bottom_bar_enabled_bg;
    public static int briefDefaultAvatar = R.drawable.brief_default_avatar;
    public static int btn_back = R.id.btn_back;
    public static int button_disabled_bg = R.drawable.button_disabled_bg;
    public static int button_pending_icon = R.drawable.button_pending_icon;
    public static int button_search = R.id.button_search;
    public static int buttonNormal = R.drawable.button_normal;
    public static int buttonPressed = R.drawable.button_pressed;
    public static int callButtonBackground = R.drawable.call_button_background;
    public static int callIcon = R.drawable.call_icon;
    public static int callIconInbound = R.drawable.call_icon_inbound;
    public static int callIconMissed = R.drawable.call_icon_missed;
    public static int callIconOutbound = R.drawable.call_icon_outbound;
    public static int callScreenIcon = R.drawable.call_screen_icon;
    public static int camera_bar = R.id.camera_bar;
    public static int camera_btn = R.id.camera_btn;
    public static int cameraSurface = R.id.cameraSurface;
    /**
     * The first string entry: it must go to string APIs such as getString or setText(int), because
     * the int indexes string resources only.
     */
    public static int cancel = R.string.cancel;
    public static int cancelSetup = R.string.cancelSetup;
    public static int cardBackground = R.drawable.card_background;
    public static int cardHighlightBackground = R.drawable.card_highlight_background;
    /**
     * chat_background_01 and chatBackground01 point at different drawables, chat_background_01 and
     * chat_background01, so the two names are not interchangeable.
     */
    public static int chat_background_01 = R.drawable.chat_background_01;
    public static int chat_background_07 = R.drawable.chat_background_07;
    public static int chat_lock_icon = R.drawable.chat_lock_icon;
    public static int chat_option_icon = R.drawable.chat_option_icon;
    public static int chatBackground01 = R.drawable.chat_background01;
    public static int chatBackground01Land = R.drawable.chat_background01_land;
    public static int chatBackground07 = R.drawable.chat_background07;
    public static int chatBackground07Land = R.drawable.chat_background07_land;
    /**
     * A view id set among chat drawables; the R type, not the neighbouring names, decides how it
     * may be used.
     */
    public static int chatGroupItem = R.id.chatGroupItem;
    public static int chatNumberIconBackground = R.drawable.chat_number_icon_background;
    public static int chatReceiveModeIcon = R.drawable.chat_receive_mode_icon;
    /**
     * check_off and the later checkOff both read R.drawable.check_off and so start equal; being
     * separate non-final fields, a reassignment of one leaves the other unchanged.
     */
    public static int check_off = R.drawable.check_off;
    public static int check_on = R.drawable.check_on;
    public static int checkbox_disabled = R.drawable.checkbox_disabled;
    public static int checkbox_selected = R.drawable.checkbox_selected;
    /**
     * checkboxChecked and checkBoxChecked differ only in the case of one letter yet refer to
     * different drawables, checkbox_checked and check_box_checked; the same holds for
     * checkboxUnchecked and checkBoxUnchecked.
     */
    public static int checkboxChecked = R.drawable.checkbox_checked;
    public static int checkBoxChecked = R.drawable.check_box_checked;
    public static int checkboxNewChecked = R.drawable.checkbox_new_checked;
    public static int checkboxNewUnchecked = R.drawable.checkbox_new_unchecked;
    public static int checkboxOff = R.drawable.checkbox_off;
    public static int checkboxOn = R.drawable.checkbox_on;
    public static int checkboxUnchecked = R.drawable.checkbox_unchecked;
    public static int checkBoxUnchecked = R.drawable.check_box_unchecked;
    public static int checkedIcon = R.drawable.checked_icon;
    /**
     * Strings that come in Message and Title pairs, like this one and the next, are separate
     * entries, each passed to a string lookup on its own.
     */
    public static int checkEmailReceiverMessage = R.string.checkEmailReceiverMessage;
    public static int checkEmailReceiverTitle = R.string.checkEmailReceiverTitle;
    public static int checkOff = R.drawable.check_off;
    /**
     * Same resource as check_on above; see check_off for what that means when either field is
     * reassigned.
     */
    public static int checkOn = R.drawable.check_on;
    public static int cl_search = R.id.cl_search;
    public static int clearButton = R.id.clearButton;
    public static int clipView = R.id.clipView;
    public static int cloud_pause_button = R.drawable.cloud_pause_button;
    public static int cloud_resume_button = R.drawable.cloud_resume_button;
    public static int cloudIcon = R.drawable.cloud_icon;
    public static int compose_bar = R.id.compose_bar;
    public static int compose_btn = R.id.compose_btn;
    public static int confirm = R.string.confirm;
    /**
     * ConfirmBtn and confirmButton are distinct view ids, and confirm just above is a string, so
     * the three cannot stand in for one another.
     */
    public static int ConfirmBtn = R.id.ConfirmBtn;
    public static int confirmButton = R.id.confirmButton;
    public static int confirmEmailMessage = R.string.confirmEmailMessage;
    public static int confirmEmailTitle = R.string.confirmEmailTitle;
    public static int connect_status_layout = R.id.connect_status_layout;
    public static int connect_status_progress = R.id.connect_status_progress;
    public static int connect_status_text = R.id.connect_status_text;
    public static int connectFailedMessage = R.string.connectFailedMessage;
    public static int connectFailedTitle = R.string.connectFailedTitle;
    public static int contact_add = R.drawable.contact_add;
    public static int contact_item_badge_default = R.drawable.contact_item_badge_default;
    public static int contact_item_icon_default = R.drawable.contact_item_icon_default;
    public static int contactAvatarPlaceholder = R.drawable.contact_avatar_placeholder;
    public static int contactLeftActionImage = R.drawable.contact_left_action_image;
    public static int contactRightActionImage = R.drawable.contact_right_action_image;
    public static int contacts_layout = R.id.contacts_layout;
    public static int contactsIcon = R.drawable.contacts_icon;
    public static int contactsListView = R.id.contactsListView;
    public static int content_layout = R.id.content_layout;
    public static int contentCustomIcon = R.id.contentCustomIcon;
    public static int contentCustomLayout = R.id.contentCustomLayout;
    public static int contentDefaultIcon = R.id.contentDefaultIcon;
    public static int contentDefaultLayout = R.id.contentDefaultLayout;
    public static int contentEdit = R.id.contentEdit;
    public static int countryListView = R.id.countryListView;
    public static int countrySelected = R.drawable.country_selected;
    public static int countryUnselected = R.drawable.country_unselected;
    public static int decoyIcon = R.drawable.decoy_icon;
    /**
     * default_avatar here and defaultAvatar below both read R.drawable.default_avatar.
     */
    public static int default_avatar = R.drawable.default_avatar;
    /**
     * Shares R.drawable.default_contact_photo with defaultContactPhoto below.
     */
    public static int default_contact_photo = R.drawable.default_contact_photo;
    public static int default_country_flag = R.drawable.default_country_flag;
    public static int default_lockout_image = R.drawable.default_lockout_image;
    /**
     * Shares R.drawable.default_photo with defaultPhoto below.
     */
    public static int default_photo = R.drawable.default_photo;
    public static int defaultAvatar = R.drawable.default_avatar;
    public static int defaultCallAvatar = R.drawable.default_call_avatar;
    public static int defaultChatBackground = R.drawable.default_chat_background;
    /**
     * Portrait and landscape chat backgrounds are separate drawables in separate fields; choosing
     * between them is left to the caller.
     */
    public static int defaultChatBackgroundLand = R.drawable.default_chat_background_land;
    public static int defaultCircleIcon = R.drawable.default_circle_icon;
    public static int defaultContactAvatar = R.drawable.default_contact_avatar;
    public static int defaultContactPhoto = R.drawable.default_contact_photo;
    public static int defaultFriendPhoto = R.drawable.default_friend_photo;
    public static int defaultLockImage = R.drawable.default_lock_image;
    public static int defaultPhoto = R.drawable.default_photo;
    public static int defaultThumbnail = R.drawable.default_thumbnail;
    public static int delete_count_text = R.id.delete_count_text;
    public static int delete_disable_bg = R.drawable.delete_disable_bg;
    public static int delete_enable_selector = R.drawable.delete_enable_selector;
    /**
     * delete_layout and delete_text are view ids, while the delete_ entries just above them are
     * drawables.
     */
    public static int delete_layout = R.id.delete_layout;
    public static int delete_text = R.id.delete_text;
    public static int detail_bg_active = R.drawable.detail_bg_active;
    public static int detail_bg_empty = R.drawable.detail_bg_empty;
    public static int detail_bg_trial = R.drawable.detail_bg_trial;
    public static int dialog_icon = R.drawable.dialog_icon;
    public static int disabledButtonBg = R.drawable.disabled_button_bg;
    public static int discreetLoginIcon = R.drawable.discreet_login_icon;
    public static int divide_height = R.drawable.divide_height;
    public static int doneButton = R.id.doneButton;
    public static int doneTabBgListMode = R.drawable.done_tab_bg_list_mode;
    public static int doneTabBgSearchMode = R.drawable.done_tab_bg_search_mode;
    public static int dotError = R.drawable.dot_error;
    public static int dotNormal = R.drawable.dot_normal;
    public static int dotSelected = R.drawable.dot_selected;
    public static int download_tab_normal = R.drawable.download_tab_normal;
    public static int download_tab_selected = R.drawable.download_tab_selected;
    public static int editOnPrimary = R.drawable.edit_on_primary;
    public static int editOnSecondary = R.drawable.edit_on_secondary;
    public static int emailNotConfirmedMessage = R.string.emailNotConfirmedMessage;
    public static int emailNotConfirmedTitle = R.string.emailNotConfirmedTitle;
    public static int emoji_seat_normal = R.drawable.emoji_seat_normal;
    public static int emoji_seat_selected = R.drawable.emoji_seat_selected;
    public static int et_input_mobile = R.id.et_input_mobile;
    /**
     * Each featureIcon entry is its own drawable; the suffix in the field name matches the
     * resource name in snake form.
     */
    public static int featureIconBlacklist = R.drawable.feature_icon_blacklist;
    public static int featureIconBurnNumbers = R.drawable.feature_icon_burn_numbers;
    public static int featureIconDisposableNumber = R.drawable.feature_icon_disposable_number;
    public static int featureIconFakeNotification = R.drawable.feature_icon_fake_notification;
    public static int featureIconInternationalCalling = R.drawable.feature_icon_international_calling;
    public static int featureIconUnlimitedTexts = R.drawable.feature_icon_unlimited_texts;
    public static int featureIconUnlimitedUsage = R.drawable.feature_icon_unlimited_usage;
    public static int featureIconVerification = R.drawable.feature_icon_verification;
    public static int featurePage2Image = R.drawable.feature_page2_image;
    public static int featurePage3Image = R.drawable.feature_page3_image;
    public static int featurePage4Image = R.drawable.feature_page4_image;
    public static int featurePage5Image = R.drawable.feature_page5_image;
    public static int fifthCheckBox = R.id.fifthCheckBox;
    public static int fileIcon = R.drawable.file_icon;
    public static int firstAlternateBanner = R.drawable.first_alternate_banner;
    public static int firstCheckBox = R.id.firstCheckBox;
    public static int firstDefaultBanner = R.drawable.first_default_banner;
    /**
     * Nine flags, Australia through Sweden, exist both as snake-case fields here and as camel-case
     * fields below, bound to the same drawables; Canada, the United Kingdom and the United States
     * have only the camel-case form.
     */
    public static int flag_australia = R.drawable.flag_australia;
    public static int flag_austria = R.drawable.flag_austria;
    public static int flag_belgium = R.drawable.flag_belgium;
    public static int flag_denmark = R.drawable.flag_denmark;
    public static int flag_france = R.drawable.flag_france;
    public static int flag_malaysia = R.drawable.flag_malaysia;
    public static int flag_netherlands = R.drawable.flag_netherlands;
    public static int flag_poland = R.drawable.flag_poland;
    public static int flag_sweden = R.drawable.flag_sweden;
    public static int flagAustralia = R.drawable.flag_australia;
    public static int flagAustria = R.drawable.flag_austria;
    public static int flagBelgium = R.drawable.flag_belgium;
    public static int flagCanada = R.drawable.flag_canada;
    /**
     * The digits in these field names are copied straight from the resource names, as in flagCode1
     * for flag_code1.
     */
    public static int flagCode1 = R.drawable.flag_code1;
    public static int flagCode1Second = R.drawable.flag_code1_second;
    public static int flagCode31 = R.drawable.flag_code31;
    public static int flagCode32 = R.drawable.flag_code32;
    public static int flagCode34 = R.drawable.flag_code34;
    public static int flagCode44 = R.drawable.flag_code44;
    public static int flagCode46 = R.drawable.flag_code46;
    public static int flagCode52 = R.drawable.flag_code52;
    public static int flagCode86 = R.drawable.flag_code86;
    public static int flagDenmark = R.drawable.flag_denmark;
    public static int flagFrance = R.drawable.flag_france;
    public static int flagMalaysia = R.drawable.flag_malaysia;
    public static int flagNetherlands = R.drawable.flag_netherlands;
    public static int flagPoland = R.drawable.flag_poland;
    public static int flagSweden = R.drawable.flag_sweden;
    /**
     * Declared only in camel case; flag_united_kingdom has no snake-case field.
     */
    public static int flagUnitedKingdom = R.drawable.flag_united_kingdom;
    public static int flagUnitedStates = R.drawable.flag_united_states;
    public static int flash_off = R.drawable.flash_off;
    public static int flash_on = R.drawable.flash_on;
    public static int folderIcon = R.drawable.folder_icon;
    public static int fourthCheckBox = R.id.fourthCheckBox;
    public static int fourthCountryCheck = R.id.fourthCountryCheck;
    public static int fourthCountryItem = R.id.fourthCountryItem;
    public static int friendRequestIcon = R.drawable.friend_request_icon;
    public static int GoogleMapFragment = R.id.GoogleMapFragment;
    public static int group_avatar = R.drawable.group_avatar;
    public static int guide_layout = R.id.guide_layout;
    public static int guide_pager_layout = R.id.guide_pager_layout;
    public static int halfYearPlanSummary = R.string.halfYearPlanSummary;
    public static int hidden_slideshow_disable = R.drawable.hidden_slideshow_disable;
    public static int hidden_slideshow_enable = R.drawable.hidden_slideshow_enable;
    public static int hiddenContactsLayout = R.id.hiddenContactsLayout;
    public static int hiddenModeIcon = R.drawable.hidden_mode_icon;
    public static int hiddenNotificationIcon = R.drawable.hidden_notification_icon;
    public static int highlight_background = R.drawable.highlight_background;
    public static int holdOffIcon = R.drawable.hold_off_icon;
    public static int holdOnIcon = R.drawable.hold_on_icon;
    /**
     * ic_notification, IconNotification, and notification_icon with notificationIcon are three
     * separate drawables despite similar names; only notification_icon has two fields.
     */
    public static int ic_notification = R.drawable.ic_notification;
    public static int ic_notification_hidden = R.drawable.ic_notification_hidden;
    public static int icon_security_tips_normal = R.drawable.icon_security_tips_normal;
    public static int iconActive = R.drawable.icon_active;
    public static int iconActivePrimary = R.drawable.icon_active_primary;
    public static int iconInactive = R.drawable.icon_inactive;
    public static int iconInactivePrimary = R.drawable.icon_inactive_primary;
    public static int iconLabeled = R.drawable.icon_labeled;
    public static int iconLowBalance = R.drawable.icon_low_balance;
    public static int IconNotification = R.drawable.icon_notification;
    public static int IconNotificationHidden = R.drawable.icon_notification_hidden;
    public static int iconSim = R.drawable.icon_sim;
    public static int iconSuspended = R.drawable.icon_suspended;
    public static int iconSuspendedPrimary = R.drawable.icon_suspended_primary;
    public static int imageView = R.id.imageView;
    public static int importphoto = R.drawable.importphoto;
    public static int indicator_none = R.drawable.indicator_none;
    public static int inputBackgroundStyle7 = R.drawable.input_background_style7;
    public static int inputBackgroundStyle8 = R.drawable.input_background_style8;
    public static int itemBackground = R.drawable.item_background;
    public static int itemNormalBackground = R.drawable.item_normal_background;
    public static int itemSelectedBackground = R.drawable.item_selected_background;
    public static int iv_search_button = R.id.iv_search_button;
    public static int jiayuanUpgradeButtonBg = R.drawable.jiayuan_upgrade_button_bg;
    /**
     * keyDigit, keypad and keypadKey are three separate ten-digit sets, each bound to its own
     * drawables, so swapping one set for another changes the images shown.
     */
    public static int keyDigit0 = R.drawable.key_digit0;
    public static int keyDigit1 = R.drawable.key_digit1;
    public static int keyDigit2 = R.drawable.key_digit2;
    public static int keyDigit3 = R.drawable.key_digit3;
    public static int keyDigit4 = R.drawable.key_digit4;
    public static int keyDigit5 = R.drawable.key_digit5;
    public static int keyDigit6 = R.drawable.key_digit6;
    public static int keyDigit7 = R.drawable.key_digit7;
    public static int keyDigit8 = R.drawable.key_digit8;
    public static int keyDigit9 = R.drawable.key_digit9;
    public static int keypad0 = R.drawable.keypad0;
    public static int keypad1 = R.drawable.keypad1;
    public static int keypad2 = R.drawable.keypad2;
    public static int keypad3 = R.drawable.keypad3;
    public static int keypad4 = R.drawable.keypad4;
    public static int keypad5 = R.drawable.keypad5;
    public static int keypad6 = R.drawable.keypad6;
    public static int keypad7 = R.drawable.keypad7;
    public static int keypad8 = R.drawable.keypad8;
    public static int keypad9 = R.drawable.keypad9;
    public static int keypadDelete = R.drawable.keypad_delete;
    public static int keypadDown = R.drawable.keypad_down;
    public static int keypadKey0 = R.drawable.keypad_key0;
    public static int keypadKey1 = R.drawable.keypad_key1;
    public static int keypadKey2 = R.drawable.keypad_key2;
    public static int keypadKey3 = R.drawable.keypad_key3;
    public static int keypadKey4 = R.drawable.keypad_key4;
    public static int keypadKey5 = R.drawable.keypad_key5;
    public static int keypadKey6 = R.drawable.keypad_key6;
    public static int keypadKey7 = R.drawable.keypad_key7;
    public static int keypadKey8 = R.drawable.keypad_key8;
    public static int keypadKey9 = R.drawable.keypad_key9;
    public static int keypadKeyDelete = R.drawable.keypad_key_delete;
    public static int keypadKeyDown = R.drawable.keypad_key_down;
    public static int keypadSwitch = R.drawable.keypad_switch;
    public static int keyPound = R.drawable.key_pound;
    public static int keyStar = R.drawable.key_star;
    public static int kx_av_play_view_bg = R.drawable.kx_av_play_view_bg;
    /**
     * Bound to R.drawable.l6.
     */
    public static int L6 = R.drawable.l6;
    /**
     * The largeText entries are strings; whatever mark-up or values they hold lives in the string
     * resources, not here.
     */
    public static int largeTextPlanInfo = R.string.largeTextPlanInfo;
    public static int largeTextPlanPrices = R.string.largeTextPlanPrices;
    public static int largeTextPlanSuffix = R.string.largeTextPlanSuffix;
    public static int largeTextPlanTitle = R.string.largeTextPlanTitle;
    public static int largeTextTrialPlanPrices = R.string.largeTextTrialPlanPrices;
    public static int lastOptionBackground = R.drawable.last_option_background;
    public static int lastOptionDividerBackground = R.drawable.last_option_divider_background;
    public static int leftBadgeBackground = R.drawable.left_badge_background;
    public static int leftTabNormal = R.drawable.left_tab_normal;
    public static int leftTabSelected = R.drawable.left_tab_selected;
    public static int listDivider = R.drawable.list_divider;
    /**
     * lock_level_0 through lock_level_3 are four separate drawables named by level.
     */
    public static int lock_level_0 = R.drawable.lock_level_0;
    public static int lock_level_1 = R.drawable.lock_level_1;
    public static int lock_level_2 = R.drawable.lock_level_2;
    public static int lock_level_3 = R.drawable.lock_level_3;
    public static int lock_locked = R.drawable.lock_locked;
    public static int lock_timer_selected = R.drawable.lock_timer_selected;
    public static int lock_unlocked = R.drawable.lock_unlocked;
    /**
     * lockIcon is a view id, unlike the lock_ drawables around it.
     */
    public static int lockIcon = R.id.lockIcon;
    public static int lockout1 = R.drawable.lockout1;
    public static int lockout2 = R.drawable.lockout2;
    public static int lockout3 = R.drawable.lockout3;
    public static int lockout4 = R.drawable.lockout4;
    public static int lockout5 = R.drawable.lockout5;
    public static int lockout6 = R.drawable.lockout6;
    /**
     * lockScreenType10 sorts directly after lockScreenType1 because the block is ordered as text;
     * the types run 1 through 10.
     */
    public static int lockScreenType1 = R.drawable.lock_screen_type1;
    public static int lockScreenType10 = R.drawable.lock_screen_type10;
    public static int lockScreenType2 = R.drawable.lock_screen_type2;
    public static int lockScreenType3 = R.drawable.lock_screen_type3;
    public static int lockScreenType4 = R.drawable.lock_screen_type4;
    public static int lockScreenType5 = R.drawable.lock_screen_type5;
    public static int lockScreenType6 = R.drawable.lock_screen_type6;
    public static int lockScreenType7 = R.drawable.lock_screen_type7;
    public static int lockScreenType8 = R.drawable.lock_screen_type8;
    public static int lockScreenType9 = R.drawable.lock_screen_type9;
    public static int lockStateText = R.id.lockStateText;
    public static int lockToggleLayout = R.id.lockToggleLayout;
    public static int loveIconOnPrimary = R.drawable.love_icon_on_primary;
    public static int loveIconOnSecondary = R.drawable.love_icon_on_secondary;
    public static int loveIconStyle7 = R.drawable.love_icon_style7;
    public static int loveIconStyle8 = R.drawable.love_icon_style8;
    /**
     * main_layout, mainCountryCheck and mainCountryItem are view ids, as are the later second,
     * third and fourth country entries.
     */
    public static int main_layout = R.id.main_layout;
    public static int mainCountryCheck = R.id.mainCountryCheck;
    public static int mainCountryItem = R.id.mainCountryItem;
    public static int MapLayout = R.id.MapLayout;
    public static int MapPanelView = R.id.MapPanelView;
    public static int markerIcon = R.drawable.marker_icon;
    public static int master_password_layout = R.id.master_password_layout;
    /**
     * mcPlan02Prices, mcPlan03Prices and mcPlan04Prices are strings; no mcPlan01Prices is
     * declared.
     */
    public static int mcPlan02Prices = R.string.mcPlan02Prices;
    public static int mcPlan03Prices = R.string.mcPlan03Prices;
    public static int mcPlan04Prices = R.string.mcPlan04Prices;
    public static int mediaContainerBackground = R.drawable.media_container_background;
    public static int mediaVideoContainerBackground = R.drawable.media_video_container_background;
    public static int mediumPlanActiveSummary = R.string.mediumPlanActiveSummary;
    public static int mediumPlanAltSummary = R.string.mediumPlanAltSummary;
    public static int mediumPlanInfo = R.string.mediumPlanInfo;
    public static int mediumPlanPrices = R.string.mediumPlanPrices;
    public static int mediumPlanSuffix = R.string.mediumPlanSuffix;
    public static int mediumPlanSummary = R.string.mediumPlanSummary;
    public static int mediumPlanTitle = R.string.mediumPlanTitle;
    public static int mediumTrialPlanPrices = R.string.mediumTrialPlanPrices;
    /**
     * The message_item entries are view ids for one item layout; the holder, checkbox and text ids
     * are separate entries.
     */
    public static int message_item_checkbox = R.id.message_item_checkbox;
    public static int message_item_content = R.id.message_item_content;
    public static int message_item_group = R.id.message_item_group;
    public static int message_item_holder = R.id.message_item_holder;
    public static int message_item_layout = R.id.message_item_layout;
    public static int message_item_name = R.id.message_item_name;
    public static int message_item_time = R.id.message_item_time;
    public static int message_left_layout = R.id.message_left_layout;
    public static int message_left_text = R.id.message_left_text;
    public static int message_list_layout = R.id.message_list_layout;
    public static int message_listview = R.id.message_listview;
    public static int message_right_layout = R.id.message_right_layout;
    public static int message_right_text = R.id.message_right_text;
    public static int messageButtonBackground = R.drawable.message_button_background;
    /**
     * The mini, medium, unlimited and large plan groups each declare their own string entries; for
     * the mini group these are ActiveSummary, AltSummary, Info, Prices, Suffix, Summary and Title,
     * each its own resource.
     */
    public static int miniPlanActiveSummary = R.string.miniPlanActiveSummary;
    public static int miniPlanAltSummary = R.string.miniPlanAltSummary;
    public static int miniPlanInfo = R.string.miniPlanInfo;
    public static int miniPlanPrices = R.string.miniPlanPrices;
    public static int miniPlanSuffix = R.string.miniPlanSuffix;
    public static int miniPlanSummary = R.string.miniPlanSummary;
    public static int miniPlanTitle = R.string.miniPlanTitle;
    public static int miniUpgradePlanInfo = R.string.miniUpgradePlanInfo;
    public static int miniUpgradePlanPrices = R.string.miniUpgradePlanPrices;
    public static int miniUpgradePlanSuffix = R.string.miniUpgradePlanSuffix;
    public static int miniUpgradePlanTitle = R.string.miniUpgradePlanTitle;
    public static int momoUpgradeButtonBg = R.drawable.momo_upgrade_button_bg;
    public static int momoUpgradeIcon = R.drawable.momo_upgrade_icon;
    public static int monthlyPlanSummary = R.string.monthlyPlanSummary;
    public static int moveDisabledBg = R.drawable.move_disabled_bg;
    public static int moveDoneButton = R.string.moveDoneButton;
    public static int moveDoneMessage = R.string.moveDoneMessage;
    /**
     * A separate string resource from moveDoneMessage.
     */
    public static int moveDoneMessageArg = R.string.moveDoneMessageArg;
    public static int moveDoneTitle = R.string.moveDoneTitle;
    public static int moveEnabledBg = R.drawable.move_enabled_bg;
    public static int movingMessage = R.string.movingMessage;
    public static int movingStopButton = R.string.movingStopButton;
    public static int movingTitle = R.string.movingTitle;
    public static int muteOffIcon = R.drawable.mute_off_icon;
    public static int muteOnIcon = R.drawable.mute_on_icon;
    public static int myDocumentIcon = R.drawable.my_document_icon;
    public static int navigationIcon1 = R.drawable.navigation_icon1;
    public static int navigationIcon2 = R.drawable.navigation_icon2;
    public static int navigationIcon3 = R.drawable.navigation_icon3;
    public static int networkQualityDefault = R.drawable.network_quality_default;
    public static int networkQualityLevel3 = R.drawable.network_quality_level3;
    public static int networkQualityLevel4 = R.drawable.network_quality_level4;
    public static int networkUnavailableMessage = R.string.networkUnavailableMessage;
    public static int networkUnavailableTitle = R.string.networkUnavailableTitle;
    public static int newItemBackground = R.drawable.new_item_background;
    public static int newMediumPlanInfo = R.string.newMediumPlanInfo;
    public static int newMiniPlanInfo = R.string.newMiniPlanInfo;
    public static int no_data_layout = R.id.no_data_layout;
    public static int notification_icon = R.drawable.notification_icon;
    public static int notification_icon_hidden = R.drawable.notification_icon_hidden;
    /**
     * Another drawable id despite a colour-like name; it cannot be used as a colour int.
     */
    public static int notificationColor = R.drawable.notification_color;
    /**
     * Shares R.drawable.notification_icon with notification_icon above.
     */
    public static int notificationIcon = R.drawable.notification_icon;
    /**
     * A string entry, alongside cancel and confirm, to be passed to string APIs.
     */
    public static int ok = R.string.ok;
    public static int optionsDisabledBg = R.drawable.options_disabled_bg;
    public static int optionsEnabledBg = R.drawable.options_enabled_bg;
    public static int originalPrice = R.string.originalPrice;
    public static int package_selected_bg = R.drawable.package_selected_bg;
    public static int package_unselected_bg = R.drawable.package_unselected_bg;
    public static int packageQuantity = R.string.packageQuantity;
    public static int packageTitle = R.string.packageTitle;
    public static int permissionHeaderFirst = R.drawable.permission_header_first;
    public static int permissionHeaderSecond = R.drawable.permission_header_second;
    public static int permissionHeaderThird = R.drawable.permission_header_third;
    /**
     * The personalize entries are view ids for lists, titles, an empty-state text and a scroll
     * container, all within one id group.
     */
    public static int personalizeCircleList = R.id.personalizeCircleList;
    public static int personalizeCircleTitle = R.id.personalizeCircleTitle;
    public static int personalizeEmptyText = R.id.personalizeEmptyText;
    public static int personalizeFriendList = R.id.personalizeFriendList;
    public static int personalizeFriendTitle = R.id.personalizeFriendTitle;
    public static int personalizePhoneList = R.id.personalizePhoneList;
    public static int personalizePhoneTitle = R.id.personalizePhoneTitle;
    public static int personalizeScroll = R.id.personalizeScroll;
    public static int phoneListView = R.id.phoneListView;
    public static int phoneNumberIcon = R.drawable.phone_number_icon;
    public static int photo_default = R.drawable.photo_default;
    public static int photoPlaceholder = R.drawable.photo_placeholder;
    public static int placeholderIcon = R.drawable.placeholder_icon;
    /**
     * plan02, plan06 and plan12 have GroupInfo strings, while plan03 has Info, Suffix and Title
     * instead; the names follow the resources as they exist.
     */
    public static int plan02GroupInfo = R.string.plan02GroupInfo;
    public static int plan03Info = R.string.plan03Info;
    public static int plan03Suffix = R.string.plan03Suffix;
    public static int plan03Title = R.string.plan03Title;
    public static int plan06GroupInfo = R.string.plan06GroupInfo;
    public static int plan12GroupInfo = R.string.plan12GroupInfo;
    public static int plan12Name = R.string.plan12Name;
    public static int premium_plan_icon = R.drawable.premium_plan_icon;
    public static int premium_vault_icon = R.drawable.premium_vault_icon;
    public static int primary_number_icon = R.drawable.primary_number_icon;
    public static int private_number_buy_button_background_selector = R.drawable.private_number_buy_button_background_selector;
    public static int quarterlyPlanActiveSummary = R.string.quarterlyPlanActiveSummary;
    public static int quarterlyPlanSummary = R.string.quarterlyPlanSummary;
    public static int queryMinBackground = R.drawable.query_min_background;
    public static int queryTextBackground = R.drawable.query_text_background;
    public static int radio_selected = R.drawable.radio_selected;
    public static int radio_unselected = R.drawable.radio_unselected;
    public static int rates_section_background = R.drawable.rates_section_background;
    public static int received_text = R.id.received_text;
    public static int recommend_icon_default = R.drawable.recommend_icon_default;
    public static int recommend_icon_shaishufang = R.drawable.recommend_icon_shaishufang;
    public static int recommend_icon_tianya = R.drawable.recommend_icon_tianya;
    public static int record_pause = R.drawable.record_pause;
    public static int record_pause_bg = R.drawable.record_pause_bg;
    public static int record_play = R.drawable.record_play;
    public static int record_play_bg = R.drawable.record_play_bg;
    public static int record_start_bg = R.drawable.record_start_bg;
    public static int record_stop_bg = R.drawable.record_stop_bg;
    public static int recoverCancelSetup = R.string.recoverCancelSetup;
    public static int recoverConfirmEmailMessage = R.string.recoverConfirmEmailMessage;
    public static int recoverConfirmEmailTitle = R.string.recoverConfirmEmailTitle;
    public static int resetLayout = R.id.resetLayout;
    /**
     * A drawable id, despite the word Text in its name.
     */
    public static int resourceIdForText = R.drawable.resource_id_for_text;
    /**
     * Ten drawables, resourceIdLowerB0 through resourceIdLowerK0, bound one to one to snake-case
     * resources.
     */
    public static int resourceIdLowerB0 = R.drawable.resource_id_lower_b0;
    public static int resourceIdLowerC0 = R.drawable.resource_id_lower_c0;
    public static int resourceIdLowerD0 = R.drawable.resource_id_lower_d0;
    public static int resourceIdLowerE0 = R.drawable.resource_id_lower_e0;
    public static int resourceIdLowerF0 = R.drawable.resource_id_lower_f0;
    public static int resourceIdLowerG0 = R.drawable.resource_id_lower_g0;
    public static int resourceIdLowerH0 = R.drawable.resource_id_lower_h0;
    public static int resourceIdLowerI0 = R.drawable.resource_id_lower_i0;
    public static int resourceIdLowerJ0 = R.drawable.resource_id_lower_j0;
    public static int resourceIdLowerK0 = R.drawable.resource_id_lower_k0;
    /**
     * The resourceIdVault icons are different resources from basic_vault_icon and its kin, which
     * bind to other drawables.
     */
    public static int resourceIdVaultBasicIcon = R.drawable.resource_id_vault_basic_icon;
    public static int resourceIdVaultPremiumIcon = R.drawable.resource_id_vault_premium_icon;
    public static int resourceIdVaultStandardIcon = R.drawable.resource_id_vault_standard_icon;
    public static int resourceIdVaultSuperIcon = R.drawable.resource_id_vault_super_icon;
    public static int restoreButton = R.id.restoreButton;
    public static int rightBadgeBackground = R.drawable.right_badge_background;
    public static int rightMenuButtonNormal = R.drawable.right_menu_button_normal;
    public static int rightMenuButtonPressed = R.drawable.right_menu_button_pressed;
    public static int rightTabNormal = R.drawable.right_tab_normal;
    public static int rightTabSelected = R.drawable.right_tab_selected;
    public static int rl_search_container = R.id.rl_search_container;
    public static int rotateButton = R.id.rotateButton;
    /**
     * row_highlight_bg and rowBackgroundHighlight bind to different drawables.
     */
    public static int row_highlight_bg = R.drawable.row_highlight_bg;
    public static int rowBackground = R.drawable.row_background;
    public static int rowBackgroundFirst = R.drawable.row_background_first;
    public static int rowBackgroundHighlight = R.drawable.row_background_highlight;
    public static int rowBackgroundLast = R.drawable.row_background_last;
    public static int rowBackgroundMiddle = R.drawable.row_background_middle;
    public static int rowBackgroundSingle = R.drawable.row_background_single;
    public static int saveDisabledBg = R.drawable.save_disabled_bg;
    public static int saveEnabledBg = R.drawable.save_enabled_bg;
    /**
     * The sdCard entries are strings: a title, a message and two button labels.
     */
    public static int sdCardCancelButton = R.string.sdCardCancelButton;
    public static int sdCardMessage = R.string.sdCardMessage;
    public static int sdCardMoveButton = R.string.sdCardMoveButton;
    public static int sdCardTitle = R.string.sdCardTitle;
    /**
     * search_icon is a view id; searchAvatarPlaceholder and the searchTab entries nearby are
     * drawables.
     */
    public static int search_icon = R.id.search_icon;
    public static int search_layout = R.id.search_layout;
    public static int searchAvatarPlaceholder = R.drawable.search_avatar_placeholder;
    public static int searchBackButton = R.id.searchBackButton;
    public static int searchButton = R.id.searchButton;
    public static int searchClearButton = R.id.searchClearButton;
    public static int searchEdit = R.id.searchEdit;
    public static int searchEditText = R.id.searchEditText;
    public static int searchEmptyView = R.id.searchEmptyView;
    public static int searchListView = R.id.searchListView;
    public static int searchTabBgListMode = R.drawable.search_tab_bg_list_mode;
    public static int searchTabBgSearchMode = R.drawable.search_tab_bg_search_mode;
    public static int searchTitleBar = R.id.searchTitleBar;
    public static int secondAlternateBanner = R.drawable.second_alternate_banner;
    public static int secondCheckBox = R.id.secondCheckBox;
    public static int secondCountryCheck = R.id.secondCountryCheck;
    public static int secondCountryItem = R.id.secondCountryItem;
    public static int secondDefaultBanner = R.drawable.second_default_banner;
    public static int secretaryBubbleBackground = R.drawable.secretary_bubble_background;
    public static int secretaryCheckboxOff = R.drawable.secretary_checkbox_off;
    public static int secretaryCheckboxOn = R.drawable.secretary_checkbox_on;
    public static int selectOff = R.drawable.select_off;
    public static int selectOn = R.drawable.select_on;
    public static int selector_toolbar_input_by_text = R.drawable.selector_toolbar_input_by_text;
    public static int selector_toolbar_input_call = R.drawable.selector_toolbar_input_call;
    public static int selector_toolbar_input_more = R.drawable.selector_toolbar_input_more;
    public static int selector_toolbar_input_send = R.drawable.selector_toolbar_input_send;
    public static int selector_toolbar_input_send_unclick = R.drawable.selector_toolbar_input_send_unclick;
    public static int selector_toolbar_input_talk_by_voice = R.drawable.selector_toolbar_input_talk_by_voice;
    public static int selector_toolbar_right_menu = R.drawable.selector_toolbar_right_menu;
    public static int sent_text = R.id.sent_text;
    public static int seventhCheckBox = R.id.seventhCheckBox;
    /**
     * share_disable_bg and shareDisabledBg are separate drawables, as are share_enable_selector
     * and shareEnabledBg.
     */
    public static int share_disable_bg = R.drawable.share_disable_bg;
    public static int share_enable_selector = R.drawable.share_enable_selector;
    public static int shareDisabledBg = R.drawable.share_disabled_bg;
    public static int shareEnabledBg = R.drawable.share_enabled_bg;
    public static int signalGoodIcon = R.drawable.signal_good_icon;
    public static int signalMediumIcon = R.drawable.signal_medium_icon;
    public static int signalPoorIcon = R.drawable.signal_poor_icon;
    public static int simNotSupportedMessage = R.string.simNotSupportedMessage;
    public static int simNotSupportedTitle = R.string.simNotSupportedTitle;
    public static int single_message_layout = R.id.single_message_layout;
    public static int sixthCheckBox = R.id.sixthCheckBox;
    /**
     * A view id whose capitalised name sorts among lower-case ones because the ordering ignores
     * case.
     */
    public static int SnapshotImageView = R.id.SnapshotImageView;
    public static int speakerOffIcon = R.drawable.speaker_off_icon;
    public static int speakerOnIcon = R.drawable.speaker_on_icon;
    public static int standard_plan_icon = R.drawable.standard_plan_icon;
    public static int standard_vault_icon = R.drawable.standard_vault_icon;
    public static int start_chat_btn = R.id.start_chat_btn;
    public static int status_bg_active = R.drawable.status_bg_active;
    public static int status_bg_empty = R.drawable.status_bg_empty;
    public static int status_bg_trial = R.drawable.status_bg_trial;
    public static int statusBarBackground = R.drawable.status_bar_background;
    public static int statusIndicatorBackground = R.drawable.status_indicator_background;
    public static int super_plan_icon = R.drawable.super_plan_icon;
    public static int super_vault_icon = R.drawable.super_vault_icon;
    /**
     * The switch entries are view ids, except switchOnTracePanel, which is a drawable.
     */
    public static int switchFirstIcon = R.id.switchFirstIcon;
    public static int switchFirstLayout = R.id.switchFirstLayout;
    public static int switchNotificationsLayout = R.id.switchNotificationsLayout;
    public static int switchOnTracePanel = R.drawable.switch_on_trace_panel;
    public static int switchSecondIcon = R.id.switchSecondIcon;
    public static int switchSecondLayout = R.id.switchSecondLayout;
    public static int switchThirdIcon = R.id.switchThirdIcon;
    public static int switchThirdLayout = R.id.switchThirdLayout;
    /**
     * The tab drawables come in normal and selected pairs for first through fifth; pairing them is
     * up to the caller.
     */
    public static int tab_fifth_normal = R.drawable.tab_fifth_normal;
    public static int tab_fifth_selected = R.drawable.tab_fifth_selected;
    public static int tab_first_normal = R.drawable.tab_first_normal;
    public static int tab_first_selected = R.drawable.tab_first_selected;
    public static int tab_fourth_normal = R.drawable.tab_fourth_normal;
    public static int tab_fourth_selected = R.drawable.tab_fourth_selected;
    public static int tab_icon_normal = R.drawable.tab_icon_normal;
    public static int tab_icon_selected = R.drawable.tab_icon_selected;
    public static int tab_second_normal = R.drawable.tab_second_normal;
    public static int tab_second_selected = R.drawable.tab_second_selected;
    public static int tab_selected_bg = R.drawable.tab_selected_bg;
    public static int tab_third_normal = R.drawable.tab_third_normal;
    public static int tab_third_selected = R.drawable.tab_third_selected;
    public static int tabNormalBackground = R.drawable.tab_normal_background;
    public static int tabNormalIcon = R.drawable.tab_normal_icon;
    public static int tabSelected = R.drawable.tab_selected;
    public static int tabSelectedBackground = R.drawable.tab_selected_background;
    public static int tabSelectedIcon = R.drawable.tab_selected_icon;
    public static int tabUnselected = R.drawable.tab_unselected;
    /**
     * tagChatGroupId and tagMessageId come from R.id, so they are view-id numbers like the layout
     * ids around them.
     */
    public static int tagChatGroupId = R.id.tagChatGroupId;
    public static int tagMessageId = R.id.tagMessageId;
    public static int telvivex_list = R.id.telvivex_list;
    public static int thirdCheckBox = R.id.thirdCheckBox;
    public static int thirdCountryCheck = R.id.thirdCountryCheck;
    public static int thirdCountryItem = R.id.thirdCountryItem;
    public static int thirdDefaultBanner = R.drawable.third_default_banner;
    public static int title_add_background = R.drawable.title_add_background;
    public static int titleText = R.id.titleText;
    /**
     * TitleTextView, titleText and txt_title are three different view ids.
     */
    public static int TitleTextView = R.id.TitleTextView;
    public static int toggleOnPrimary = R.drawable.toggle_on_primary;
    public static int toggleOnSecondary = R.drawable.toggle_on_secondary;
    public static int top_button_back = R.drawable.top_button_back;
    public static int top_button_back01 = R.drawable.top_button_back01;
    public static int transferDisabledBg = R.drawable.transfer_disabled_bg;
    public static int transferEnabledBg = R.drawable.transfer_enabled_bg;
    /**
     * The only trialPlan string here; plan-specific trial prices are separate entries such as
     * mediumTrialPlanPrices.
     */
    public static int trialPlanTitle = R.string.trialPlanTitle;
    public static int txt_title = R.id.txt_title;
    /**
     * The unlimited plan strings mirror the mini and medium groups but have no Info-only upgrade
     * variant.
     */
    public static int unlimitedPlanActiveSummary = R.string.unlimitedPlanActiveSummary;
    public static int unlimitedPlanAltSummary = R.string.unlimitedPlanAltSummary;
    public static int unlimitedPlanInfo = R.string.unlimitedPlanInfo;
    public static int unlimitedPlanPrices = R.string.unlimitedPlanPrices;
    public static int unlimitedPlanSuffix = R.string.unlimitedPlanSuffix;
    public static int unlimitedPlanSummary = R.string.unlimitedPlanSummary;
    public static int unlimitedPlanTitle = R.string.unlimitedPlanTitle;
    public static int upgrade01GroupInfo = R.string.upgrade01GroupInfo;
    public static int upgrade06GroupInfo = R.string.upgrade06GroupInfo;
    public static int upgradeCancelButtonBg = R.drawable.upgrade_cancel_button_bg;
    public static int upload_tab_normal = R.drawable.upload_tab_normal;
    public static int upload_tab_selected = R.drawable.upload_tab_selected;
    public static int verifyEmailHint = R.string.verifyEmailHint;
    public static int verifyEmailMessage = R.string.verifyEmailMessage;
    public static int verifyEmailSend = R.string.verifyEmailSend;
    public static int verifyEmailTitle = R.string.verifyEmailTitle;
    /**
     * On and off icons are separate drawables; toggling between them is done by whoever reads
     * these fields.
     */
    public static int videoOffIcon = R.drawable.video_off_icon;
    public static int videoOnIcon = R.drawable.video_on_icon;
    public static int videosTitle = R.string.videosTitle;
    public static int walkie_talkie_bg = R.drawable.walkie_talkie_bg;
    public static int walkie_talkie_icon = R.drawable.walkie_talkie_icon;
    public static int weeklyPlanActiveSummary = R.string.weeklyPlanActiveSummary;
    public static int weeklyPlanSummary = R.string.weeklyPlanSummary;
    /**
     * welcomeImage1 through welcomeImage5 are five separate drawables.
     */
    public static int welcomeImage1 = R.drawable.welcome_image1;
    public static int welcomeImage2 = R.drawable.welcome_image2;
    public static int welcomeImage3 = R.drawable.welcome_image3;
    public static int welcomeImage4 = R.drawable.welcome_image4;
    public static int welcomeImage5 = R.drawable.welcome_image5;
    /**
     * The last named entry; like every field in the class it is public, static and non-final.
     */
    public static int yearlyPlanSummary = R.string.yearlyPlanSummary;
}
