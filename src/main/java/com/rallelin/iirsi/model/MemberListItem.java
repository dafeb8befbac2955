package com.rallelin.iirsi.model;

/**
 * Bean for one member directory entry. Which fields are filled depends on the constructor used,
 * and any field left unset stays null or 0.
 */
public class MemberListItem
{
    private String			firstName;
    private String			cell;
    private String			cell2;
    private String			image;
    private String			email;
    private String			phone;
    /**
     * address is a single string kept alongside street, apartment, state and postalCode. The class
     * never derives one from the others.
     */
    private String 			address;
    private String 			website;
    private String 			city;
    /**
     * Package-private, unlike the other fields, so classes in the model package can read and write
     * it directly.
     */
    long			joinedMillis;
    private int				memberId;
    private String			street;
    private String			apartment;
    private String			state;
    private String			postalCode;
    private int				memberType;

    private String			id;

	/**
	 * Short form: fills the name, contact details and memberType only. memberId, address, website,
	 * city, joinedMillis and the address parts stay null or 0.
	 */
	public MemberListItem(String firstName, String cell, String cell2,
						  String email, String phone, String image, String id, int memberType)
	{
		this.id = id;
		this.firstName = firstName;
		this.cell = cell;
		this.image = image;
		this.email = email;
		this.phone = phone;
		this.cell2 = cell2;
        this.memberType = memberType;
	}

    /**
     * Full form. It takes no memberType, which stays 0. Arguments run cell2, email, phone,
     * image, id, which is not the field order, so callers must follow this order exactly.
     */
    public MemberListItem(String firstName, String cell, String cell2,
                          String email, String phone, String image, String id, String address, int memberId,
                          String website, String city, long joinedMillis, String postalCode, String state, String street, String apartment)
    {
        this.id = id;
        this.firstName = firstName;
        this.cell = cell;
        this.image = image;
        this.email = email;
        this.phone = phone;
        this.cell2 = cell2;
        this.memberId = memberId;
        this.address = address;
        this.website = website;
        this.city = city;
        this.joinedMillis = joinedMillis;
        this.postalCode = postalCode;
        this.state = state;
        this.street = street;
        this.apartment = apartment;
    }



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
	public void setFirstName(String firstName){
		this.firstName= firstName;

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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public long getJoinedMillis() {
		return joinedMillis;
	}

	public void setJoinedMillis(long joinedMillis) {
		this.joinedMillis = joinedMillis;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getApartment() {
		return apartment;
	}

	public void setApartment(String apartment) {
		this.apartment = apartment;
	}

	public int getMemberType() {
		return memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public String getPhone(){
		return phone;
	}

	public String getFirstName(){
		return firstName;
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
