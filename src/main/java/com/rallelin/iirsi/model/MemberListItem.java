package com.rallelin.iirsi.model;

/**
 * Bean for one member directory entry. Which fields are filled depends on the constructor used,
 * and any field left unset stays null or 0.
 */
public class MemberListItem
{
    private String			firstName;
    private String			lastName;
    private String			country;
    private String			designation;
    private String			city;
    private String			phone;
    /**
     * address is a single string kept alongside street, apartment, state and postalCode. The class
     * never derives one from the others.
     */
    private String 			address;
    private String 			website;
    private String 			fax;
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

    private String			email;

	/**
	 * Short form: fills the name, contact details and memberType only. memberId, address, website,
	 * fax, joinedMillis and the address parts stay null or 0.
	 */
	public MemberListItem(String firstName, String lastName, String country,
						  String city, String phone, String designation, String email, int memberType)
	{
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.designation = designation;
		this.city = city;
		this.phone = phone;
		this.country = country;
        this.memberType = memberType;
	}

    /**
     * Full form. It takes no memberType, which stays 0. Arguments run country, city, phone,
     * designation, email, which is not the field order, so callers must follow this order exactly.
     */
    public MemberListItem(String firstName, String lastName, String country,
                          String city, String phone, String designation, String email, String address, int memberId,
                          String website, String fax, long joinedMillis, String postalCode, String state, String street, String apartment)
    {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.designation = designation;
        this.city = city;
        this.phone = phone;
        this.country = country;
        this.memberId = memberId;
        this.address = address;
        this.website = website;
        this.fax = fax;
        this.joinedMillis = joinedMillis;
        this.postalCode = postalCode;
        this.state = state;
        this.street = street;
        this.apartment = apartment;
    }



    public MemberListItem(){
	}
	
	public String getEmail(  )
	{
		return email;
	}
	
	public void setEmail( String email )
	{
		this.email = email;
	}
	public void setFirstName(String firstName){
		this.firstName= firstName;

	}
	public void setLastName(String lastName){
		this.lastName= lastName;

	}
	public void setCountry(String country){
		this.country= country;

	}
	public void setDesignation(String designation){
		this.designation= designation;

	}
	public void setCity(String city){
		this.city= city;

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

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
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
	public String getLastName(){
		return lastName;
	}
	public String getCountry(){
		return country;
	}
	public String getDesignation(){
		return designation;
	}
	public String getCity(){
		return city;
	}
}
