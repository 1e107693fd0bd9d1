/*
 * Holds one profile as a SexMode plus age, walkUnit, height and weight ints. sex stays null until
 * set, the ints start at 0, and the setters accept any value.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SexMode;

public class Person {

    private SexMode sex;
    private int age;
    private int walkUnit;
    private int height;
    private int weight;

    public SexMode getSex() { return sex; }
    public void setSex(SexMode sex) { this.sex = sex; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public int getWalkUnit() { return walkUnit; }
    public void setWalkUnit(int walkUnit) { this.walkUnit = walkUnit; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getWeight() { return weight; }
    public void setWeight(int weight) { this.weight = weight; }
}
