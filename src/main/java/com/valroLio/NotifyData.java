/*
 * A notice with a type and, depending on the constructor, a position, an elect value and a night
 * flag. The no-argument form is the OPEN kind and sets no values. (pos, elect) is the DATA kind.
 * (isNight, pos, elect) is NiGHTANDRI, the only form that sets isNight.
 */
package com.valroLio;

/**
 * 更具类型对数据进行通知
 */

public class NotifyData {

    /**
     * 数据
     */
    public static final int DATA=1;

    /**
     * 开关
     */
    public static final int OPEN=2;

    /**
     * 夜晚普通模式
     */
    public static final int NiGHTANDRI=3;

    private int type;
    private int pos;
    private int elect;
    /**
     * There is no setter, so only the three-argument constructor can make this true.
     */
    private boolean isNight;//是否是夜晚模式

    public NotifyData(){
        type=OPEN;
    }

    public NotifyData(int pos,int elect){
        this.type=DATA;
        this.pos=pos;
        this.elect=elect;
    }
    public NotifyData(boolean isNight,int pos,int elect){
        this.type=NiGHTANDRI;
        this.isNight=isNight;
        this.pos=pos;
        this.elect=elect;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getElect() {
        return elect;
    }

    public void setElect(int elect) {
        this.elect = elect;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public boolean isNight() {
        return isNight;
    }
}
