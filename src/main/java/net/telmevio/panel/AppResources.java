/*
 * Holds Android resource ID constants as int fields, grouped into nested classes by the type byte
 * of each ID. Each value follows the standard 0xPPTTEEEE packing: package byte 0x7f, then a type
 * byte that matches the nested class number, then a 16-bit entry index. For example, 0x7f06004e
 * splits into package 0x7f, type 0x06 and entry 0x004e, which is 78. Every field is a compile-time
 * constant, so javac copies its value into each class that reads it, and a changed value reaches
 * that class only after it is recompiled.
 */
package net.telmevio.panel;

/**
 * Resource ID constants, grouped by resource type ID.
 */
public final class AppResources {
    /**
     * Type 0x08 has three entries, indices 0 to 2 in order. The nested classes run from type 0x08
     * down to 0x01. Each field name spells out its own hex value, so changing a value without its
     * name would leave a misleading name.
     */
    public static final class Type08 {
        public static final int ID_7F080000 = 0x7f080000;
        public static final int ID_7F080001 = 0x7f080001;
        public static final int ID_7F080002 = 0x7f080002;
    }

    /**
     * Type 0x07 has a single entry at index 0; its value differs from the type 0x08 values only in
     * the type byte, so the two groups cannot collide.
     */
    public static final class Type07 {
        public static final int ID_7F070000 = 0x7f070000;
    }

    /**
     * Type 0x06 holds 118 entries covering every index from 0x00 to 0x75 with no gaps, declared
     * interleaved from several ascending runs rather than in index order. Declaration order has no
     * effect on the values, so find an entry by name or value, not by position. The index is the
     * last four hex digits, so ID_7F06003C is index 0x3c, which is 60.
     */
    public static final class Type06 {
        /**
         * First declared entry of type 0x06, index 0x1a, which is 26; the next unused index in
         * this type is 0x76.
         */
        public static final int ID_7F06001A = 0x7f06001a;
        public static final int ID_7F06004E = 0x7f06004e;
        public static final int ID_7F06001B = 0x7f06001b;
        public static final int ID_7F06004F = 0x7f06004f;
        public static final int ID_7F06001C = 0x7f06001c;
        public static final int ID_7F060050 = 0x7f060050;
        public static final int ID_7F06001D = 0x7f06001d;
        public static final int ID_7F060051 = 0x7f060051;
        public static final int ID_7F06001E = 0x7f06001e;
        public static final int ID_7F060052 = 0x7f060052;
        public static final int ID_7F06001F = 0x7f06001f;
        public static final int ID_7F060053 = 0x7f060053;
        public static final int ID_7F060020 = 0x7f060020;
        public static final int ID_7F060054 = 0x7f060054;
        public static final int ID_7F060021 = 0x7f060021;
        public static final int ID_7F060055 = 0x7f060055;
        public static final int ID_7F060022 = 0x7f060022;
        public static final int ID_7F060056 = 0x7f060056;
        public static final int ID_7F060023 = 0x7f060023;
        public static final int ID_7F060057 = 0x7f060057;
        public static final int ID_7F060024 = 0x7f060024;
        public static final int ID_7F060058 = 0x7f060058;
        public static final int ID_7F060025 = 0x7f060025;
        public static final int ID_7F060059 = 0x7f060059;
        public static final int ID_7F060026 = 0x7f060026;
        public static final int ID_7F06005A = 0x7f06005a;
        public static final int ID_7F060027 = 0x7f060027;
        public static final int ID_7F06005B = 0x7f06005b;
        public static final int ID_7F060028 = 0x7f060028;
        public static final int ID_7F06005C = 0x7f06005c;
        public static final int ID_7F060029 = 0x7f060029;
        public static final int ID_7F06005D = 0x7f06005d;
        public static final int ID_7F06002A = 0x7f06002a;
        public static final int ID_7F06005E = 0x7f06005e;
        public static final int ID_7F06002B = 0x7f06002b;
        public static final int ID_7F06005F = 0x7f06005f;
        public static final int ID_7F06002C = 0x7f06002c;
        public static final int ID_7F060060 = 0x7f060060;
        public static final int ID_7F06002D = 0x7f06002d;
        public static final int ID_7F060061 = 0x7f060061;
        public static final int ID_7F06002E = 0x7f06002e;
        public static final int ID_7F060062 = 0x7f060062;
        public static final int ID_7F06002F = 0x7f06002f;
        public static final int ID_7F060063 = 0x7f060063;
        public static final int ID_7F060030 = 0x7f060030;
        public static final int ID_7F060064 = 0x7f060064;
        public static final int ID_7F060031 = 0x7f060031;
        public static final int ID_7F060065 = 0x7f060065;
        public static final int ID_7F060032 = 0x7f060032;
        public static final int ID_7F060066 = 0x7f060066;
        public static final int ID_7F060033 = 0x7f060033;
        public static final int ID_7F060067 = 0x7f060067;
        /**
         * The lowest index of type 0x06 appears here, after entries 0x1a to 0x33 and 0x4e to 0x67
         * are already declared.
         */
        public static final int ID_7F060000 = 0x7f060000;
        public static final int ID_7F060034 = 0x7f060034;
        public static final int ID_7F060068 = 0x7f060068;
        public static final int ID_7F060001 = 0x7f060001;
        public static final int ID_7F060035 = 0x7f060035;
        public static final int ID_7F060069 = 0x7f060069;
        public static final int ID_7F060002 = 0x7f060002;
        public static final int ID_7F060036 = 0x7f060036;
        public static final int ID_7F06006A = 0x7f06006a;
        public static final int ID_7F060003 = 0x7f060003;
        public static final int ID_7F060037 = 0x7f060037;
        public static final int ID_7F06006B = 0x7f06006b;
        public static final int ID_7F060004 = 0x7f060004;
        public static final int ID_7F060038 = 0x7f060038;
        public static final int ID_7F06006C = 0x7f06006c;
        public static final int ID_7F060005 = 0x7f060005;
        public static final int ID_7F060039 = 0x7f060039;
        public static final int ID_7F06006D = 0x7f06006d;
        public static final int ID_7F060006 = 0x7f060006;
        public static final int ID_7F06003A = 0x7f06003a;
        public static final int ID_7F06006E = 0x7f06006e;
        public static final int ID_7F060007 = 0x7f060007;
        public static final int ID_7F06003B = 0x7f06003b;
        public static final int ID_7F06006F = 0x7f06006f;
        public static final int ID_7F060008 = 0x7f060008;
        public static final int ID_7F06003C = 0x7f06003c;
        public static final int ID_7F060070 = 0x7f060070;
        public static final int ID_7F060009 = 0x7f060009;
        public static final int ID_7F06003D = 0x7f06003d;
        public static final int ID_7F060071 = 0x7f060071;
        public static final int ID_7F06000A = 0x7f06000a;
        public static final int ID_7F06003E = 0x7f06003e;
        public static final int ID_7F060072 = 0x7f060072;
        public static final int ID_7F06000B = 0x7f06000b;
        public static final int ID_7F06003F = 0x7f06003f;
        public static final int ID_7F060073 = 0x7f060073;
        public static final int ID_7F06000C = 0x7f06000c;
        public static final int ID_7F060040 = 0x7f060040;
        public static final int ID_7F060074 = 0x7f060074;
        public static final int ID_7F06000D = 0x7f06000d;
        public static final int ID_7F060041 = 0x7f060041;
        public static final int ID_7F060075 = 0x7f060075;
        public static final int ID_7F06000E = 0x7f06000e;
        public static final int ID_7F060042 = 0x7f060042;
        public static final int ID_7F06000F = 0x7f06000f;
        public static final int ID_7F060043 = 0x7f060043;
        public static final int ID_7F060010 = 0x7f060010;
        public static final int ID_7F060044 = 0x7f060044;
        public static final int ID_7F060011 = 0x7f060011;
        public static final int ID_7F060045 = 0x7f060045;
        public static final int ID_7F060012 = 0x7f060012;
        public static final int ID_7F060046 = 0x7f060046;
        public static final int ID_7F060013 = 0x7f060013;
        public static final int ID_7F060047 = 0x7f060047;
        public static final int ID_7F060014 = 0x7f060014;
        public static final int ID_7F060048 = 0x7f060048;
        public static final int ID_7F060015 = 0x7f060015;
        public static final int ID_7F060049 = 0x7f060049;
        public static final int ID_7F060016 = 0x7f060016;
        public static final int ID_7F06004A = 0x7f06004a;
        public static final int ID_7F060017 = 0x7f060017;
        public static final int ID_7F06004B = 0x7f06004b;
        public static final int ID_7F060018 = 0x7f060018;
        public static final int ID_7F06004C = 0x7f06004c;
        public static final int ID_7F060019 = 0x7f060019;
        /**
         * Index 0x4d closes the list, but the highest index, 0x75, sits earlier, so the last field
         * is not the largest value.
         */
        public static final int ID_7F06004D = 0x7f06004d;
    }

    /**
     * Type 0x05 has two entries, indices 0 and 1.
     */
    public static final class Type05 {
        public static final int ID_7F050000 = 0x7f050000;
        public static final int ID_7F050001 = 0x7f050001;
    }

    /**
     * Type 0x04 has one entry at index 0.
     */
    public static final class Type04 {
        public static final int ID_7F040000 = 0x7f040000;
    }

    /**
     * Type 0x03 has three entries, indices 0 to 2 in ascending order.
     */
    public static final class Type03 {
        public static final int ID_7F030000 = 0x7f030000;
        public static final int ID_7F030001 = 0x7f030001;
        public static final int ID_7F030002 = 0x7f030002;
    }

    /**
     * Type 0x02 has nine entries, indices 0 to 8 in ascending order with no gaps.
     */
    public static final class Type02 {
        public static final int ID_7F020000 = 0x7f020000;
        public static final int ID_7F020001 = 0x7f020001;
        public static final int ID_7F020002 = 0x7f020002;
        public static final int ID_7F020003 = 0x7f020003;
        public static final int ID_7F020004 = 0x7f020004;
        public static final int ID_7F020005 = 0x7f020005;
        public static final int ID_7F020006 = 0x7f020006;
        public static final int ID_7F020007 = 0x7f020007;
        public static final int ID_7F020008 = 0x7f020008;
    }

    /**
     * Type 0x01 has 24 entries, indices 0x00 to 0x17 in ascending order; the last index, 0x17, is
     * 23, one less than the count because indices start at 0.
     */
    public static final class Type01 {
        public static final int ID_7F010000 = 0x7f010000;
        public static final int ID_7F010001 = 0x7f010001;
        public static final int ID_7F010002 = 0x7f010002;
        public static final int ID_7F010003 = 0x7f010003;
        public static final int ID_7F010004 = 0x7f010004;
        public static final int ID_7F010005 = 0x7f010005;
        public static final int ID_7F010006 = 0x7f010006;
        public static final int ID_7F010007 = 0x7f010007;
        public static final int ID_7F010008 = 0x7f010008;
        public static final int ID_7F010009 = 0x7f010009;
        public static final int ID_7F01000A = 0x7f01000a;
        public static final int ID_7F01000B = 0x7f01000b;
        public static final int ID_7F01000C = 0x7f01000c;
        public static final int ID_7F01000D = 0x7f01000d;
        public static final int ID_7F01000E = 0x7f01000e;
        public static final int ID_7F01000F = 0x7f01000f;
        public static final int ID_7F010010 = 0x7f010010;
        public static final int ID_7F010011 = 0x7f010011;
        public static final int ID_7F010012 = 0x7f010012;
        public static final int ID_7F010013 = 0x7f010013;
        public static final int ID_7F010014 = 0x7f010014;
        public static final int ID_7F010015 = 0x7f010015;
        public static final int ID_7F010016 = 0x7f010016;
        public static final int ID_7F010017 = 0x7f010017;
    }
}
