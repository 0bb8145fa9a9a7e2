package com.af.v4.system.api.factory;

import com.af.v4.system.common.core.utils.SpringUtils;

import org.springframework.stereotype.Component;

/**
 * 替身：平台的动态 Feign 客户端工厂，直接返回本进程内该类的 bean
 */
@Component
public class DynamicFeignClientFactory<T> {

    public T getFeignClient(Class<T> clazz, String serviceName) {
        return SpringUtils.getBean(clazz);
    }
}
