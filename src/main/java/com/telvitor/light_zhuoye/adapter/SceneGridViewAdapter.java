/*
 * Feeds a grid of lighting scenes laid out by position: the fixed scenes first, then the user's
 * custom scenes, then one null placeholder drawn as an "add" tile. updateView loads the fixed and
 * custom scenes from SceneDB and appends the placeholder. select and getSelectedScene keep and
 * read a single selection flag on the entities. toggleEditState switches a delete mode in which
 * custom tiles show a delete button that removes the scene from the database and from the list.
 * Fixed tiles take their icon and name by position from IMG_RES_IDS and the scene_modes array,
 * while custom tiles are drawn by CustomSceneIcon from their colours.
 */
package com.telvitor.light_zhuoye.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.constants.Constants;
import com.telvitor.light_zhuoye.db.SceneDB;
import com.telvitor.light_zhuoye.entity.SceneEntity;
import com.telvitor.light_zhuoye.view.CustomSceneIcon;

import java.util.List;

public class SceneGridViewAdapter extends BaseAdapter {
    private List<SceneEntity> data;
    private boolean isEditing = false;
    private Context context;
    private int recognizeScene;  //已识别的情景标记
    /**
     * Indexed by grid position for fixed tiles, so it needs at least FIXED_SCENE_COUNT entries in
     * the same order as the fixed scenes.
     */
    private final String[] mSceneNames;

    /**
     * Indexed by grid position for fixed tiles, so its order must match the order selectFixedScene
     * returns, and its length must be at least FIXED_SCENE_COUNT.
     */
    private static final int[] IMG_RES_IDS = {
            R.mipmap.mode_white,
            R.mipmap.mode_exposure,
            R.mipmap.mode_breath,
            R.mipmap.scene_tea,
            R.mipmap.scene_orange,
            R.mipmap.scene_yoga,
            R.mipmap.scene_paty,
            R.mipmap.scene_rain,
            R.mipmap.scene_sea,
            R.mipmap.scene_read,
            R.mipmap.scene_candle,
            R.mipmap.scene_colorful_gradient,
            R.mipmap.scene_colorful_jump,
            R.mipmap.scene_colorful_strobe
    };


    public SceneGridViewAdapter(Context context, int recognizeScene) {
        this.context = context;
        this.recognizeScene = recognizeScene;
        mSceneNames = context.getResources().getStringArray(R.array.scene_modes);
        updateView();
    }

    /**
     * 切换删除按钮的显示状态
     */
    public void toggleEditState() {
        if (getCount() == Constants.FIXED_SCENE_COUNT + 1) {//如果没有可删除的自定义场景，则将状态置false
            isEditing = false;
        } else {
            isEditing = !isEditing;
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list and does not call notifyDataSetChanged itself, so callers other than
     * the constructor must notify afterwards. The list returned by selectFixedScene is extended in
     * place, so it must be mutable. The placeholder goes last so that the add tile is always the
     * final position.
     */
    public void updateView() {
        SceneDB sceneDB = new SceneDB(context);
        data = sceneDB.selectFixedScene();
        data.addAll(sceneDB.selectCustomScene());
        data.add(null);//添加一个占位对象
        sceneDB.close();
    }


    public boolean isEditing() {
        return isEditing;
    }

    /**
     * The inner check skips the last index, which holds the null placeholder. Every other scene is
     * flagged selected only when its index equals position, so at most one stays selected, and an
     * out-of-range position clears them all.
     */
    public void select(int position) {
        for (int i = 0; i < data.size(); i++) {
            if (i < data.size() - 1) {
                data.get(i).setSelected(position == i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 获取选中的场景
     */
    public SceneEntity getSelectedScene() {
        // The null check skips the placeholder. The first flagged scene is returned, or null when
        // none is selected.
        for (SceneEntity entity : data) {
            if (entity != null && entity.isSelected()) {
                return entity;
            }
        }
        return null;
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public SceneEntity getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gridview_mode, parent, false);
            holder = new ViewHolder();
            holder.iv_scene = convertView.findViewById(R.id.item_scene_iv_icon);
            holder.tv_scene = convertView.findViewById(R.id.item_scene_tv_name);
            holder.bg = convertView.findViewById(R.id.item_scene_bg);
            holder.btn_delete = convertView.findViewById(R.id.item_scene_btn_delete);
            holder.customSceneIcon = convertView.findViewById(R.id.customSceneIcon);
            holder.tv_scene.setEllipsize(TextUtils.TruncateAt.END);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // This is null for the placeholder, so each branch below tests the position before
        // dereferencing it.
        final SceneEntity entity = data.get(position);
        // 默认情况下去掉background
        holder.iv_scene.setBackgroundResource(R.drawable.transparency);
        //初始化图标
        if (position < Constants.FIXED_SCENE_COUNT) {//固定情景
            holder.iv_scene.setImageResource(IMG_RES_IDS[position]);
            holder.tv_scene.setText(mSceneNames[position]);
        } else if (position == data.size() - 1) { //最后一个占位用的场景
            holder.iv_scene.setImageResource(R.mipmap.mode_add);
            holder.tv_scene.setText("");
        } else {//自定义场景
            // No image is set here because the image view is hidden for custom tiles just below.
            holder.tv_scene.setText(entity.getName());
        }

        //初始化灯光颜色
        if (position >= Constants.FIXED_SCENE_COUNT && position != data.size() - 1) { //自定义场景动态渲染颜色
            holder.iv_scene.setVisibility(View.INVISIBLE);//隐藏图片图标
            holder.customSceneIcon.setVisibility(View.VISIBLE);//显示自定义图标
            holder.customSceneIcon.setColors(entity.getColors());//渲染颜色
        } else {//刷新图片图标
            holder.iv_scene.setVisibility(View.VISIBLE);
            holder.customSceneIcon.setVisibility(View.GONE);
        }

        //设置选中和非选中样式及删除按钮显示
        if (isEditing) {//可以删除
            if (position >= Constants.FIXED_SCENE_COUNT && position != data.size() - 1) {
                holder.btn_delete.setVisibility(View.VISIBLE);
            } else {
                holder.btn_delete.setVisibility(View.GONE);
            }
            // In edit mode every tile is drawn unselected, so the selection highlight is hidden
            // while deleting.
            holder.bg.setBackgroundResource(R.drawable.item_mode_unselect);
        } else {//不能删除
            if (entity != null) { //有效场景才做选择标记处理
                if (entity.isSelected()) {
                    holder.bg.setBackgroundResource(R.drawable.item_mode_selected);
                } else {
                    holder.bg.setBackgroundResource(R.drawable.item_mode_unselect);
                }
            }
            holder.btn_delete.setVisibility(View.GONE);
        }

        //设置删除按钮点击响应
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //从数据库删除该场景
                SceneDB sceneDB = new SceneDB(context);
                sceneDB.delete(entity.get_id());
                sceneDB.close();
                //删除list中的数据,刷新UI
                data.remove(position);
                //如果刚好删除了最后一个可删除场景,则删除状态自动标为false
                if (data.size() == Constants.FIXED_SCENE_COUNT + 1) {
                    isEditing = false;
                }
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private class ViewHolder {
        ImageView iv_scene = null;
        TextView tv_scene = null;
        RelativeLayout bg;
        Button btn_delete;
        CustomSceneIcon customSceneIcon;
    }
}
