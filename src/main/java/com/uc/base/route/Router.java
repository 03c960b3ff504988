/*
 * Maps a route type string to a screen. The string is compared with each RouteType value, and the
 * first match opens its page through NavigationUtils or a RouterManager postcard. param is passed
 * as the target id or URL, and refer as the source tag.
 */
package com.uc.base.route;

import android.content.Context;

import com.uc.vadda.core.ugc.MusicItem;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.router.api.RouterManager;

public class Router {
    /******************************************************************************
     * 函数：Context通用的路由处理
     * 签名：public static void route(Context context, String routeType, String param,String refer)
     * 说明：提供以下枚举值：RouteType
     ******************************************************************************/
    public static void route(Context context, String routeType, String param,String refer){
        // equals is called on the enum value, so a null or unknown routeType matches no branch and
        // the method does nothing.
        if(RouteType.webview.value.equals(routeType)){
            NavigationUtils.openWebView(context,param,"","",true,refer);
        }
        else if(RouteType.hashtag.value.equals(routeType) || RouteType.activity.value.equals(routeType)){
            // Both hashtag and activity open a topic by id.
            NavigationUtils.openTopicById(context, param, refer);
        }
        else if(RouteType.mytopic.value.equals(routeType)){
            // mytopic and operation both use path-based navigation with param under the "topic"
            // key; only the path differs.
            RouterManager.getPostcard("/MyTopics")
                    .withString("topic",param)
                    .withString("refer",refer)
                    .navigate(context, 1, null);
        }
        else if(RouteType.operation.value.equals(routeType)){
            RouterManager.getPostcard("/Propaganda")
                    .withString("topic",param)
                    .withString("refer",refer)
                    .navigate(context, 1, null);
        }
        else if(RouteType.personal.value.equals(routeType)){
            NavigationUtils.openUserInfo(context, param ,refer);
        }
        else if(RouteType.record.value.equals(routeType)){
            // Opens the recorder with no music item chosen.
            NavigationUtils.openVideoRecordWithMusic(context, param,refer,(MusicItem) null);
        }
        else if(RouteType.video.value.equals(routeType)) {
            // Unlike the other branches, this one does not pass the context.
            NavigationUtils.openVideoDetailById(param, refer);
        }
        else if(RouteType.hashtagCreate.value.equals(routeType)){
            NavigationUtils.openHashtagCreate(context, param ,refer);
        }
    }
}
