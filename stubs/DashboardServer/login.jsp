<%--
  Stand-in for the product's dashboard webapp (its sign-in side), which is not rebuilt here.
  It only keeps the ServletContext attribute "userSessionInfo", the JSON string that the filters
  read ({"hmUniqueUserInfo": {"<productKey>": {"user": "<user>"}}}), and adds a product key to it
  when someone logs in here: /DashboardServer/login.jsp?user=alice&productKey=K1
  It checks no password.
--%><%@ page contentType="text/plain;charset=UTF-8" import="java.util.Map,java.util.LinkedHashMap"
%><%!
  private static String quote(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\')
        b.append('\\').append(c);
      else if (c < 0x20)
        b.append(String.format("\\u%04x", (int) c));
      else
        b.append(c);
    }
    return b.append('"').toString();
  }
%><%
  String user = request.getParameter("user");
  String productKey = request.getParameter("productKey");
  if (user == null || user.isEmpty() || productKey == null || productKey.isEmpty()) {
    response.sendError(400, "user and productKey are required");
    return;
  }
  synchronized (application) {
    @SuppressWarnings("unchecked")
    Map<String, String> users = (Map<String, String>) application.getAttribute("dashboardUsers");
    if (users == null) {
      users = new LinkedHashMap<String, String>();
      application.setAttribute("dashboardUsers", users);
    }
    users.put(productKey, user);
    StringBuilder json = new StringBuilder("{\"hmUniqueUserInfo\": {");
    String sep = "";
    for (Map.Entry<String, String> e : users.entrySet()) {
      json.append(sep).append(quote(e.getKey())).append(": {\"user\": ").append(quote(e.getValue())).append("}");
      sep = ", ";
    }
    application.setAttribute("userSessionInfo", json.append("}}").toString());
  }
  out.println("logged in: " + user + " with productKey " + productKey);
%>
