/*
 * Holds one entry of a member list: name, two cell numbers, email, phone, image and id, plus share
 * and registration ids, city, a status, an update time, a pair of country codes and request-from
 * and request-to values. Instances come from one of three constructors and are then adjusted
 * through setters. Every field has both a getter and a setter. Nothing is validated, so nulls and
 * empty strings pass through unchanged.
 */
package com.rallelin.iirsi.model;

public class MemberListItem
{
    private String			name;
    private String			cell;
    private String			cell2;
    private String			image;
    private String			email;
    private String			phone;
    private String 			shareId;
    private String 			regId;
    private String 			city;
    /**
     * The only field that is not private. It is package-private, so same-package code can set it
     * directly as well as through setUpdatedMillis.
     */
    long			updatedMillis;
    private int				status;
    private String			requestFrom;
    private String			requestTo;
    private String			countryIsoCode;
    private String			countryCode;
    private int				rank;

    private String			id;

	/**
	 * Short form: fills the name, contact details and rank only. status, shareId, regId,
	 * city, updatedMillis, the country codes and the request ids stay null or 0.
	 */
	public MemberListItem(String name, String cell, String cell2,
						  String email, String phone, String image, String id, int rank)
	{
		// The arguments run name, cell, cell2, email, phone, image, id, rank. For example, passing
		// the image before email would store the image value in the email field, because every
		// parameter is a String and nothing catches the swap.
		this.id = id;
		this.name = name;
		this.cell = cell;
		this.image = image;
		this.email = email;
		this.phone = phone;
		this.cell2 = cell2;
        this.rank = rank;
	}

    /**
     * Full form. It takes no rank, which stays 0. Arguments run cell2, email, phone,
     * image, id, which is not the field order, so callers must follow this order exactly.
     */
    public MemberListItem(String name, String cell, String cell2,
                          String email, String phone, String image, String id, String shareId, int status,
                          String regId, String city, long updatedMillis, String countryCode, String countryIsoCode, String requestFrom, String requestTo)
    {
        // countryCode comes before countryIsoCode in the argument list, the reverse of their field
        // declaration order. Since both are Strings, swapping them compiles without error.
        this.id = id;
        this.name = name;
        this.cell = cell;
        this.image = image;
        this.email = email;
        this.phone = phone;
        this.cell2 = cell2;
        this.status = status;
        this.shareId = shareId;
        this.regId = regId;
        this.city = city;
        this.updatedMillis = updatedMillis;
        this.countryCode = countryCode;
        this.countryIsoCode = countryIsoCode;
        this.requestFrom = requestFrom;
        this.requestTo = requestTo;
    }



    /**
     * Leaves every String null and status, rank and updatedMillis at 0.
     */
    public MemberListItem(){
	}
	
	public String getId(  )
	{
		return id;
	}
	
	public void setId( String id )
	{
		this.id = id;
	}
	public void setName(String name){
		this.name= name;

	}
	public void setCell(String cell){
		this.cell= cell;

	}
	public void setCell2(String cell2){
		this.cell2= cell2;

	}
	public void setImage(String image){
		this.image= image;

	}
	public void setEmail(String email){
		this.email= email;

	}
	public void setPhone(String phone){
		this.phone= phone;

	}

	public String getShareId() {
		return shareId;
	}

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getUpdatedMillis() {
		return updatedMillis;
	}

	public void setUpdatedMillis(long updatedMillis) {
		this.updatedMillis = updatedMillis;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryIsoCode() {
		return countryIsoCode;
	}

	public void setCountryIsoCode(String countryIsoCode) {
		this.countryIsoCode = countryIsoCode;
	}

	public String getRequestFrom() {
		return requestFrom;
	}

	public void setRequestFrom(String requestFrom) {
		this.requestFrom = requestFrom;
	}

	public String getRequestTo() {
		return requestTo;
	}

	public void setRequestTo(String requestTo) {
		this.requestTo = requestTo;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getPhone(){
		return phone;
	}

	public String getName(){
		return name;
	}
	public String getCell(){
		return cell;
	}
	public String getCell2(){
		return cell2;
	}
	public String getImage(){
		return image;
	}
	public String getEmail(){
		return email;
	}
}
