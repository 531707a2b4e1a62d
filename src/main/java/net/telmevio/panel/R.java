package net.telmevio.panel;

public final class R {

public static final class attr {

public static final int attrA=0x7f010000;

public static final int attrB=0x7f010001;

public static final int attrC=0x7f010002;

public static final int attrD=0x7f010003;

public static final int attrE=0x7f010004;

public static final int attrF=0x7f010005;

public static final int attrG=0x7f010006;

public static final int attrH=0x7f010007;

public static final int attrI=0x7f010008;

public static final int attrJ=0x7f010009;

public static final int attrK=0x7f01000a;

public static final int attrL=0x7f01000b;

public static final int attrM=0x7f01000c;

public static final int attrN=0x7f01000d;

public static final int attrO=0x7f01000e;

public static final int attrP=0x7f01000f;

public static final int attrQ=0x7f010010;

public static final int attrR=0x7f010011;

public static final int attrS=0x7f010012;

public static final int attrT=0x7f010013;

public static final int attrU=0x7f010014;

public static final int attrV=0x7f010015;

public static final int attrW=0x7f010016;

public static final int attrX=0x7f010017;
}
public static final class drawable {

public static final int drawableA=0x7f020000;

public static final int drawableB=0x7f020001;

public static final int drawableC=0x7f020002;

public static final int drawableD=0x7f020003;

public static final int drawableE=0x7f020004;

public static final int drawableF=0x7f020005;

public static final int drawableG=0x7f020006;

public static final int drawableH=0x7f020007;

public static final int drawableI=0x7f020008;
}
public static final class array {

public static final int arrayA=0x7f030000;

public static final int arrayB=0x7f030001;

public static final int arrayC=0x7f030002;
}
public static final class integer {

public static final int integerValue=0x7f040000;
}
public static final class bool {

public static final int boolA=0x7f050000;

public static final int boolB=0x7f050001;
}
public static final class string {

public static final int stringLowerA=0x7f060000;

public static final int stringLowerB=0x7f060001;

public static final int stringLowerC=0x7f060002;

public static final int stringLowerD=0x7f060003;

public static final int stringLowerE=0x7f060004;

public static final int stringLowerF=0x7f060005;

public static final int stringLowerG=0x7f060006;

public static final int stringLowerH=0x7f060007;

public static final int stringLowerI=0x7f060008;

public static final int stringLowerJ=0x7f060009;

public static final int stringLowerK=0x7f06000a;

public static final int stringLowerL=0x7f06000b;

public static final int stringLowerM=0x7f06000c;

public static final int stringLowerN=0x7f06000d;

public static final int stringLowerO=0x7f06000e;

public static final int stringLowerP=0x7f06000f;

public static final int stringLowerQ=0x7f060010;

public static final int stringLowerR=0x7f060011;

public static final int stringLowerS=0x7f060012;

public static final int stringLowerT=0x7f060013;

public static final int stringLowerU=0x7f060014;

public static final int stringLowerV=0x7f060015;

public static final int stringLowerW=0x7f060016;

public static final int stringLowerX=0x7f060017;

public static final int stringLowerY=0x7f060018;

public static final int stringLowerZ=0x7f060019;

public static final int stringUpperA=0x7f06001a;

public static final int stringUpperB=0x7f06001b;

public static final int stringUpperC=0x7f06001c;

public static final int stringUpperD=0x7f06001d;

public static final int stringUpperE=0x7f06001e;

public static final int stringUpperF=0x7f06001f;

public static final int stringUpperG=0x7f060020;

public static final int stringUpperH=0x7f060021;

public static final int stringUpperI=0x7f060022;

public static final int stringUpperJ=0x7f060023;

public static final int stringUpperK=0x7f060024;

public static final int stringUpperL=0x7f060025;

public static final int stringUpperM=0x7f060026;

public static final int stringUpperN=0x7f060027;

public static final int stringUpperO=0x7f060028;

public static final int stringUpperP=0x7f060029;

public static final int stringUpperQ=0x7f06002a;

public static final int stringUpperR=0x7f06002b;

public static final int stringUpperS=0x7f06002c;

public static final int stringUpperT=0x7f06002d;

public static final int stringUpperU=0x7f06002e;

public static final int stringUpperV=0x7f06002f;

public static final int stringUpperW=0x7f060030;

public static final int stringUpperX=0x7f060031;

public static final int stringUpperY=0x7f060032;

public static final int stringUpperZ=0x7f060033;

public static final int stringLowerA0=0x7f060034;

public static final int stringLowerA1=0x7f060068;

public static final int stringLowerB0=0x7f060035;

public static final int stringLowerB1=0x7f060069;

public static final int stringLowerC0=0x7f060036;

public static final int stringLowerC1=0x7f06006a;

public static final int stringLowerD0=0x7f060037;

public static final int stringLowerD1=0x7f06006b;

public static final int stringLowerE0=0x7f060038;

public static final int stringLowerE1=0x7f06006c;

public static final int stringLowerF0=0x7f060039;

public static final int stringLowerF1=0x7f06006d;

public static final int stringLowerG0=0x7f06003a;

public static final int stringLowerG1=0x7f06006e;

public static final int stringLowerH0=0x7f06003b;

public static final int stringLowerH1=0x7f06006f;

public static final int stringLowerI0=0x7f06003c;

public static final int stringLowerI1=0x7f060070;

public static final int stringLowerJ0=0x7f06003d;

public static final int stringLowerJ1=0x7f060071;

public static final int stringLowerK0=0x7f06003e;

public static final int stringLowerK1=0x7f060072;

public static final int stringLowerL0=0x7f06003f;

public static final int stringLowerL1=0x7f060073;

public static final int stringLowerM0=0x7f060040;

public static final int stringLowerM1=0x7f060074;

public static final int stringLowerN0=0x7f060041;

public static final int stringLowerN1=0x7f060075;

public static final int stringLowerO0=0x7f060042;

public static final int stringLowerP0=0x7f060043;

public static final int stringLowerQ0=0x7f060044;

public static final int stringLowerR0=0x7f060045;

public static final int stringLowerS0=0x7f060046;

public static final int stringLowerT0=0x7f060047;

public static final int stringLowerU0=0x7f060048;

public static final int stringLowerV0=0x7f060049;

public static final int stringLowerW0=0x7f06004a;

public static final int stringLowerX0=0x7f06004b;

public static final int stringLowerY0=0x7f06004c;

public static final int stringLowerZ0=0x7f06004d;

public static final int stringUpperA0=0x7f06004e;

public static final int stringUpperB0=0x7f06004f;

public static final int stringUpperC0=0x7f060050;

public static final int stringUpperD0=0x7f060051;

public static final int stringUpperE0=0x7f060052;

public static final int stringUpperF0=0x7f060053;

public static final int stringUpperG0=0x7f060054;

public static final int stringUpperH0=0x7f060055;

public static final int stringUpperI0=0x7f060056;

public static final int stringUpperJ0=0x7f060057;

public static final int stringUpperK0=0x7f060058;

public static final int stringUpperL0=0x7f060059;

public static final int stringUpperM0=0x7f06005a;

public static final int stringUpperN0=0x7f06005b;

public static final int stringUpperO0=0x7f06005c;

public static final int stringUpperP0=0x7f06005d;

public static final int stringUpperQ0=0x7f06005e;

public static final int stringUpperR0=0x7f06005f;

public static final int stringUpperS0=0x7f060060;

public static final int stringUpperT0=0x7f060061;

public static final int stringUpperU0=0x7f060062;

public static final int stringUpperV0=0x7f060063;

public static final int stringUpperW0=0x7f060064;

public static final int stringUpperX0=0x7f060065;

public static final int stringUpperY0=0x7f060066;

public static final int stringUpperZ0=0x7f060067;
}
public static final class dimen {

public static final int dimenValue=0x7f070000;
}
public static final class id {

public static final int primaryId=0x7f080000;

public static final int secondaryId=0x7f080001;

public static final int tertiaryId=0x7f080002;
}
}
