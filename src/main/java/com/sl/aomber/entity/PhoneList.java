/*
 * Holds one phone directory entry with public fields that callers read and write directly; there
 * are no getters or setters.
 */
package com.sl.aomber.entity;

//电话实体类
public class PhoneList {

	public String id;// ID
	public String categoryid;// 分类ID
	public String name;// 名称
	public String phone_no;// 电话号码
	public String logo_file;// logo
	



	public PhoneList() {
		super();
	}

	public PhoneList(String id, String categoryid, String name,
			String phone_no, String logo_file) {
		super();
		this.id = id;
		this.categoryid = categoryid;
		this.name = name;
		this.phone_no = phone_no;
		this.logo_file = logo_file;
	}



	@Override
	public String toString() {
		// Prints all five fields, with null ones shown as "null".
		return "PhoneList [id=" + id + ", categoryid=" + categoryid + ", name="
				+ name + ", phone_no=" + phone_no + ", logo_file=" + logo_file
				+ "]";
	}



	

}
