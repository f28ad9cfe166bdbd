/*
 * Shared constants for the chat layer. It extends EaseConstant, so that class's static keys are
 * reachable through this one too. Server paths are format strings whose %s or positional %1$s/%2$s
 * slots are filled with String.format. Plain string keys, two int codes and a flag-name list sit
 * alongside.
 */
package com.alrovan.icmp.demo.huanxinutil;

import com.hyphenate.easeui.EaseConstant;

import java.util.ArrayList;
import java.util.Arrays;

public class Constant extends EaseConstant  {
  /**
   * These four are not final, so they hold null (push holds false) until assigned at run time, and
   * every reader sees the latest assignment.
   */
  public static String BASEURL;
  public static String PUSHURL;
  public static boolean push;
  public static String uri;
  //群成员信息
  public static final String USERINFO = "/im/groups/members/info";
  //获取群组
  public static final String GETGROUPS = "/im/groups";

  public static final String GROUPS = "/im/groups/%s";

  public static final String MEMBERS = "/im/groups/%s/members";
  //移除群成员
  public static final String REMOVEMEMBERS = "/im/groups/%1$s/members/%2$s";
  //修改群通知状态
  public static final String UPDATENOTIFICATION = "/im/groups/%1$s/notification/%2$s";
  //添加联系人
  public static final String ADDUSER = "/im/contacts/application";
  //删除联系人
  public static final String DELETEUSER = "/im/contacts/%s";
  //退出群聊
  public static final String QUITGROUP = "/im/groups/%s/members";
  //修改未读消息数
  public static final String CORRECTBADGE = "/notices/correctBadge";
  //获取联系人
  public static final String CONTACTS = "/im/contacts";
  //向用户推送消息
  public static final String PUSHMESSAGETOUSERS = "/appserver/request/pushMessageToUsers";
  //发送邮件
  public static final String EMAILPUSH = "/notices/pushViaMail";
  //群聊app推送
  public static final String GROUPAPPPUSH = "/im/groups/%s/push";
  //单聊推送
  public static final String SINGLEAPPPUSH = "/im/contacts/push";
  //改变消息推送阅读状态
  public static final String PUSHREAD = "/notices/push/read-status/%s";
  //查询存在状态
  public static final String EXISTSTATUS = "/%s/exist-status";
  //判断是否是组织群组
  public static final String ISORGGROUP = "/em/organization/org-group/%s";

  public static final String HUAWEI = "HUAWEI";
  public static final String MEIZU = "Meizu";
  public static final String XIAOMI = "Xiaomi";



  public static final int SEARCH_MESSAGE_FLAG = 0x19e;
  public static final int DELETE_USER_FLAG = 0x19d;

  public static final String ACTION_GROUP_CHANAGED = "action_group_changed";

  public static final String CHAT_ROOM = "item_chatroom";

  public static final String GROUP_USERNAME = "item_groups";

  public static final String CHAT_ROBOT = "item_robots";

  public static final String NEW_FRIENDS_USERNAME = "item_new_friends";

  public static final String ACTION_CONTACT_CHANAGED = "action_contact_changed";

  public static final String EXTRA_CONFERENCE_ID = "confId";
  public static final String EXTRA_CONFERENCE_PASS = "password";
  public static final String EXTRA_CONFERENCE_IS_CREATOR = "is_creator";

  public static final String ACCOUNT_REMOVED = "account_removed";
  public static final String ACCOUNT_CONFLICT = "conflict";
  public static final String ACCOUNT_FORBIDDEN = "user_forbidden";
  public static final String ACCOUNT_KICKED_BY_CHANGE_PASSWORD = "kicked_by_change_password";
  public static final String ACCOUNT_KICKED_BY_OTHER_DEVICE = "kicked_by_another_device";

  public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";

  /**
   * A mutable public list of five flag names; any code can add or remove entries, and the change
   * is visible app-wide.
   */
  public static ArrayList<String> flags= new ArrayList<String>(Arrays.asList("REVOKE_FLAG", "REMOVE_FLAG", "ADD_FLAG", "GROUP_FLAG", "NOTIFY_FLAG"));
}
