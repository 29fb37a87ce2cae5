/*
 * Groups images under one bucket name with their count.
 */
package com.selrilio.util;

import java.util.List;

/**
 * 图片bucket实体类
 */
public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
