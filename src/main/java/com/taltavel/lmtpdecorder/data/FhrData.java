package com.taltavel.lmtpdecorder.data;

/**
 * One reading of the monitor: heart rates, toco, battery, signal and fetal movement.
 */
public class FhrData {
	public int fhr1;
	public int fhr2;
	public int toco;
	public int devicePower;
	public int fhrSignal;
	public int afm;
	public int afmFlag;
	public int fmFlag;
	public int tocoFlag;
	public boolean isHaveFhr1;
	public boolean isHaveFhr2;
	public boolean isHaveToco;
	public boolean isHaveAfm;
}
