/*
 * Mutable holder of 20 String fields, each with a plain getter and setter and no validation,
 * conversion or links between fields.
 */
package com.taltavia.mosvnd.vo;

public class TXD000NAA14Vo {


  /**
   * Package-private, so classes in the same package can assign these directly and bypass the
   * setters; any field never assigned stays null.
   */
  String ID, CO, PMFCT, RVSNO, EQNO, RDFRMNO, SORT,
      IT, RDFRMNM, PARTNM, MNTIT, STD, LL, UPL, ATR, CHKRD, TXEMP, TXDAT, UN, ULMK;

  public String getID() {
    return ID;
  }

  public void setID(String ID) {
    this.ID = ID;
  }


  public String getCO() {
    return CO;
  }

  public void setCO(String CO) {
    this.CO = CO;
  }

  public String getPMFCT() {
    return PMFCT;
  }

  public void setPMFCT(String PMFCT) {
    this.PMFCT = PMFCT;
  }

  public String getRVSNO() {
    return RVSNO;
  }

  public void setRVSNO(String RVSNO) {
    this.RVSNO = RVSNO;
  }

  public String getEQNO() {
    return EQNO;
  }

  public void setEQNO(String EQNO) {
    this.EQNO = EQNO;
  }

  public String getRDFRMNO() {
    return RDFRMNO;
  }

  public void setRDFRMNO(String RDFRMNO) {
    this.RDFRMNO = RDFRMNO;
  }

  public String getSORT() {
    return SORT;
  }

  /**
   * SORT is a String, so comparing two values orders them as text: "10" sorts before "9" unless a
   * caller parses them first.
   */
  public void setSORT(String SORT) {
    this.SORT = SORT;
  }

  public String getIT() {
    return IT;
  }

  public void setIT(String IT) {
    this.IT = IT;
  }

  public String getRDFRMNM() {
    return RDFRMNM;
  }

  public void setRDFRMNM(String RDFRMNM) {
    this.RDFRMNM = RDFRMNM;
  }

  public String getPARTNM() {
    return PARTNM;
  }

  public void setPARTNM(String PARTNM) {
    this.PARTNM = PARTNM;
  }

  public String getMNTIT() {
    return MNTIT;
  }

  public void setMNTIT(String MNTIT) {
    this.MNTIT = MNTIT;
  }

  public String getSTD() {
    return STD;
  }

  public void setSTD(String STD) {
    this.STD = STD;
  }

  public String getLL() {
    return LL;
  }

  /**
   * No relation between LL and UPL is checked or kept; each setter stores its value independently.
   */
  public void setLL(String LL) {
    this.LL = LL;
  }

  public String getUPL() {
    return UPL;
  }

  public void setUPL(String UPL) {
    this.UPL = UPL;
  }

  public String getUN() {
    return UN;
  }

  public void setUN(String UN) {
    this.UN = UN;
  }

  public String getATR() {
    return ATR;
  }

  public void setATR(String ATR) {
    this.ATR = ATR;
  }

  public String getCHKRD() {
    return CHKRD;
  }

  public void setCHKRD(String CHKRD) {
    this.CHKRD = CHKRD;
  }

  public String getTXEMP() {
    return TXEMP;
  }

  public void setTXEMP(String TXEMP) {
    this.TXEMP = TXEMP;
  }

  public String getTXDAT() {
    return TXDAT;
  }

  /**
   * TXDAT is kept as text exactly as given, with no date parsing.
   */
  public void setTXDAT(String TXDAT) {
    this.TXDAT = TXDAT;
  }

  public String getULMK() {
    return ULMK;
  }

  /**
   * As with the other setters, null is accepted and overwrites any earlier value.
   */
  public void setULMK(String ULMK) {
    this.ULMK = ULMK;
  }
}
