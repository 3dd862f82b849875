/*
 * Contract for building idempotent properties from a call's parameter and its last parameter.
 */
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * 幂等服务: 由参数生成幂等属性
 */
public interface IdempotentService {

    IdempotentProperties getIdempotentProperties(Object param, Object lastParam);
}
