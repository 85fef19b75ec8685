package com.quavatro.ikcvcamera.input;

// 图像来源
public interface IKCVSourceInputProxy
{
    // texture:纹理ID，buffer:PNG编码的图像数据，width，height:图像大小；返回处理后的纹理ID
    public int processFrame(int texture, byte[] buffer, int width, int height);
}
