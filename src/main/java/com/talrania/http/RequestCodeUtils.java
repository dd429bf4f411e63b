/*
 * Turns an integer result code from a server call into an exception object whose message can be
 * shown to a user. A single switch picks the text. Some codes resolve a string resource through
 * the supplied Context, so their text follows the app's localized resources. The other codes get a
 * fixed Chinese literal that is the same in every locale. The class holds no state, so any
 * instance gives the same result for the same code, and calls can be made in any order.
 */
package com.talrania.http;

import android.content.Context;

import com.telink.R;

/**
 * Stateless holder for the mapping: it has no fields and one method, so a fresh instance per call
 * behaves exactly like a shared one.
 */
public class RequestCodeUtils {

    /**
     * Maps a server error code to an exception carrying a displayable message.
     */
    public HyiotException getException(Context context, int code) {
        // Every path, including default, assigns msg exactly once, so Java's definite-assignment
        // check accepts its use after the switch without an initial value.
        String msg;
        // Mapped codes form two contiguous blocks, -1033 through -1001 and -96 through -1.
        // Anything else falls to the default branch, including 0, positive values and the gap from
        // -1000 to -97. For example, -500 yields the unknown-error resource text while the
        // exception still carries -500 as its code.
        switch (code) {
            // Cases run from most negative upward. Each case ends in break, so the order has no
            // effect on the result, but keeping it sorted makes missing values easy to spot.
            case -1033:
                msg = "无效的时间范围";
                break;
            case -1032:
                msg = "无效的用户分页";
                break;
            case -1031:
                msg = "无效的模版名称";
                break;
            case -1030:
                msg = "无效的属性类型";
                break;
            case -1029:
                msg = "无效的required字段";
                break;
            case -1028:
                msg = "无效的属性key";
                break;
            case -1027:
                msg = "无效的属性名称";
                break;
            case -1026:
                msg = "无效的属性id";
                break;
            case -1025:
                msg = "用户模版不存在";
                break;
            case -1024:
                msg = "无效的用户模版code";
                break;
            case -1023:
                msg = "无效的登录凭证";
                break;
            case -1022:
                msg = "无效的更新类型";//illegal update type
                break;
            case -1021:
                msg = "无效的用户状态";//illegal use status
                break;
            case -1020:
                msg = "无效的分页数量";//illegal page num
                break;
            case -1019:
                msg = "无效的刷新token";
                break;
            case -1018:
                msg = "无效的客户端ID";//illegal client id
                break;
            case -1017:
                msg = "无效的授权码";//illegal authorization code
                break;
            case -1016:
                msg = "无效的用户Id";
                break;
            case -1015:
                // First branch that reads the Context; getString returns the text for the current
                // resource configuration. The Context is dereferenced only in resource-backed
                // branches and in default. So a null context fails with a NullPointerException
                // only when the code lands on one of those, such as -1015, while a literal branch
                // such as -1014 never touches it.
                msg = context.getString(R.string.the_account_has_been_locked);
                break;
            case -1014:
                // Literal branches like this return the same string whatever the device language,
                // unlike their resource-backed neighbours -1015 and -1012.
                msg = "APP推送Id非法";
                break;
            case -1013:
                msg = "APP推送平台非法";
                break;
            case -1012:
                msg = context.getString(R.string.the_new_password_equal_the_old); //new password equal the old
                break;
            case -1011:
                msg = context.getString(R.string.invalid_new_password); //new password invalid
                break;
            case -1010:
                msg = context.getString(R.string.invalid_user_info);
                break;
            case -1009:
                msg = context.getString(R.string.access_token_is_illegal_or_expired);
                break;
            case -1008:
                msg = context.getString(R.string.login_failed);
                break;
            case -1007:
                // -1007 and -1006 sit between resource-backed cases but still return literals, so
                // their text is not localized even though -1008 and -1005 are.
                msg = "验证码已经过期";
                break;
            case -1006:
                msg = "api调用被限制";//api call restrict
                break;
            case -1005:
                msg = context.getString(R.string.user_do_not_exist);
                break;
            case -1004:
                msg = context.getString(R.string.the_user_already_exists);
                break;
            case -1003:
                msg = context.getString(R.string.account_or_password_error);
                break;
            case -1002:
                msg = context.getString(R.string.invalid_email_address);
                break;
            case -1001:
                msg = "调用接口body错误, 例如未使用json格式";
                break;
            // Start of the second block, which covers every value from -96 up to -1. A server code
            // between -1000 and -97 has no case and ends up with the generic default text. Giving
            // such a code its own message means adding a case for it here.
            case -96:
                msg = "sn无效";
                break;
            case -95:
                msg = "未绑定集合的设备";
                break;
            case -94:
                msg = "父集合不存在";
                break;
            case -93:
                msg = "集合不存在";
                break;
            case -92:
                msg = "无效的证书类型";
                break;
            case -91:
                msg = "无效的集合信息";
                break;
            case -90:
                msg = "无效的父级集合唯一标识";
                break;
            case -89:
                msg = "无效的集合名称";
                break;
            case -88:
                msg = "无效的集合类型";
                break;
            case -87:
                msg = "字段类型错误";
                break;
            case -86:
                msg = "缺少必填字段";
                break;
            case -85:
                msg = "无效的模版唯一标识";
                break;
            case -84:
                msg = "无效的条件";
                break;
            case -83:
                msg = "模版不存在";
                break;
            case -82:
                msg = "设备被锁定";
                break;
            case -81:
                msg = "无效的动作内容";
                break;
            case -80:
                msg = "无效的触发器内容";
                break;
            case -79:
                msg = "无效的触发器唯一标识";
                break;
            case -78:
                msg = "无效的动作唯一标识";
                break;
            case -77:
                msg = "无效的触发器名称";
                break;
            case -76:
                msg = "无效的动作名称";
                break;
            case -75:
                msg = "触发器(trigger)不存在";
                break;
            case -74:
                msg = "动作(action)不存在";
                break;
            case -73:
                msg = "无效的设备列表类型";
                break;
            case -72:
                msg = "没有channel的访问权限";
                break;
            case -71:
                msg = "未知的topic";
                break;
            case -70:
                msg = "无效的分组Id";
                break;
            case -69:
                msg = "无效的codeword";
                break;
            case -68:
                msg = "无效的音量类型";
                break;
            case -67:
                msg = "无效的声音类型";
                break;
            case -66:
                msg = "无效的闪烁类型";
                break;
            case -65:
                msg = "无效的闪烁周期";
                break;
            case -64:
                msg = "无效的闪烁次数";
                break;
            case -63:
                msg = "无效的颜色";
                break;
            case -62:
                msg = "无效的报警状态";
                break;
            case -61:
                msg = "取消报警标记类型非法";
                break;
            case -60:
                msg = "报警状态非法";
                break;
            case -59:
                msg = "报警类型非法";
                break;
            case -58:
                msg = "is_alarm参数非法";
                break;
            case -57:
                msg = "湿度阀值非法";
                break;
            case -56:
                msg = "温度阀值非法";
                break;
            case -55:
                msg = "AvantGuard延迟非法";
                break;
            case -54:
                msg = "历史记录类型非法";
                break;
            case -53:
                msg = "历史记录数据非法";
                break;
            case -52:
                msg = "日志Id非法";
                break;
            case -51:
                msg = "OTA类型非法";
                break;
            case -50:
                msg = "spk软版本非法";
                break;
            case -49:
                msg = "硬件版本非法";
                break;
            case -48:
                msg = "产品Id非法";
                break;
            case -47:
                msg = "关闭AvantGuard报警失败";
                break;
            case -46:
                msg = "开启AvantGuard失败";
                break;
            case -45:
                // Like most of this block, this message is a literal. Only -33 to -28 and -4 to -1
                // in this range read resources.
                msg = "设备不在线";
                break;
            case -44:
                msg = "非法的JSON数据";
                break;
            case -43:
                msg = "设备凭证撤销激活失败";//设备凭证撤销激活失败
                break;
            case -42:
                msg = "设备凭证激活失败";//设备凭证激活失败
                break;
            case -41:
                msg = "设备凭证不存在";
                break;
            case -40:
                msg = "设备凭证创建失败";//设备凭证创建失败
                break;
            case -39:
                msg = "还未分享";
                break;
            case -38:
                msg = "被分享者不存在";
                break;
            case -37:
                msg = "联系人序号重复";//联系人序号重复
                break;
            case -36:
                msg = "联系人序号非法";
                break;
            case -35:
                msg = "组信息非法";//组信息非法
                break;
            case -34:
                msg = "报警Id非法";//报警Id非法
                break;
            case -33:
                // -33 through -28 form a run of resource-backed messages inside the literal cases.
                // Turning one into a literal would drop its translation. Deleting the matching
                // string resource would break the build, because Android generates the R.string
                // fields from the resource files and these references must resolve at compile
                // time.
                msg = context.getString(R.string.invalid_device_mac); //device mac invalid
                break;
            case -32:
                msg = context.getString(R.string.invalid_device_sn); //device sn invalid
                break;
            case -31:
                msg = context.getString(R.string.invalid_device_name); //device name invalid
                break;
            case -30:
                msg = context.getString(R.string.invalid_device_info); //device info invalid
                break;
            case -29:
                msg = context.getString(R.string.not_exist_device_id); //device id not exists
                break;
            case -28:
                msg = context.getString(R.string.invalid_device_id); //device id invalid
                break;
            case -27:
                msg = "房间名称非法";//房间名称非法
                break;
            case -26:
                msg = "房间信息非法";//房间信息非法
                break;
            case -25:
                msg = "房间已存在";//房间已存在
                break;
            case -24:
                msg = "房间Id不存在";//房间Id不存在
                break;
            case -23:
                msg = "房间Id非法";//房间Id非法
                break;
            case -22:
                msg = "组名称非法";//组名称非法
                break;
            case -21:
                msg = "组Id不存在";//组Id不存在
                break;
            case -20:
                msg = "组Id非法";//组Id非法
                break;
            case -19:
                msg = "联系人不存在";//联系人不存在
                break;
            case -18:
                msg = "联系人Id非法";//联系人Id非法
                break;
            case -17:
                msg = "联系人信息非法";//联系人信息非法
                break;
            case -16:
                // The message and the trailing comment hold the same text; if either is edited,
                // the other should match.
                msg = "联系人数量过少, 一个房屋至少需要一个联系人";//联系人数量过少, 一个房屋至少需要一个联系人
                break;
            case -15:
                msg = "联系人姓氏非法";
                break;
            case -14:
                msg = "联系人名非法";
                break;
            case -13:
                msg = "电话号码类型非法";//电话号码类型非法
                break;
            case -12:
                msg = "电话号码非法";//电话号码非法
                break;
            case -11:
                msg = "时区非法";//时区非法
                break;
            case -10:
                msg = "邮编非法";//邮编非法
                break;
            case -9:
                msg = "区域非法";//区域非法
                break;
            case -8:
                msg = "州非法";//州非法
                break;
            case -7:
                msg = "城市非法";//城市非法
                break;
            case -6:
                msg = "房屋Id不存在";//房屋Id不存在
                break;
            case -5:
                msg = "房屋地址非法";//房屋地址非法
                break;
            case -4:
                // -4 through -1 also use resources, so the codes with the smallest magnitude all
                // display localized text.
                msg = context.getString(R.string.invalid_location_name);
                break;
            case -3:
                msg = context.getString(R.string.invalid_location_info); //location info invalid
                break;
            case -2:
                msg = context.getString(R.string.invalid_location_id);
                break;
            case -1:
                msg = context.getString(R.string.invalid_user_name);
                break;
            // Fallback for any code not listed above. It also reads the Context, so an unmapped
            // code with a null context throws instead of returning an exception object.
            default:
                msg = context.getString(R.string.unknow_error);
                break;
        }
        // The incoming code goes into the exception unchanged alongside the chosen text, so the
        // original value stays with it even when the message is the generic one. The exception is
        // returned, not thrown, which leaves the caller to decide whether to throw it or pass it
        // on. For example, -1003 gives the account_or_password_error text paired with -1003.
        return new HyiotException(msg, code);
    }
}
