package app.objectclass;

public class ServerInfoItem {
	public String id = "";
	public String name = ""; // Connect Name ：亚洲1，俄罗斯1
	public String name_country = ""; // US DE JP
	public String country_flag = "gen"; // flag of country：uk de us
	public String ip = ""; // IP
	public String online = "0"; // Online(0 or 1)
	public String server_load = "0"; // Server Load 0 1 2 ... 100
	public String listening_ports = "0";
	public String anonymous_login = ""; // name
	public String anonymous_password = ""; // 密码
	public String ipsec_key = "";
	public String openvpn_conf_location = "";
	public String openvpn_port = "53";
	public long pingTime = 0; // ping 值，默认值为 0
}
