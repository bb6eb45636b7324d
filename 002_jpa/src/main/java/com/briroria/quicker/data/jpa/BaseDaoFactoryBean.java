/*
 * Plugs BaseDao into Spring Data JPA's repository creation, so each repository interface declared
 * with this factory bean is backed by a BaseDao instead of the default implementation. The bean
 * overrides createRepositoryFactory to hand out the nested factory. That factory builds the
 * BaseDao for the interface's domain type and reports BaseDao as the base class, so both the
 * instance and the metadata agree.
 */
package com.briroria.quicker.data.jpa;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean;
import org.springframework.data.jpa.repository.support.JpaRepositoryImplementation;
import org.springframework.data.repository.core.RepositoryInformation;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;

/**
 * JPA 原类扩展
 * <p>
 *
 * @param <R>       继承JpaRepository的数据访问对象类型
 * @param <TEntity> 继承BaseEntity的数据模型对象类型
 */
public class BaseDaoFactoryBean<R extends JpaRepository<TEntity, String>, TEntity extends BaseEntity>
        extends JpaRepositoryFactoryBean<R, TEntity, String> {

    public BaseDaoFactoryBean(Class<? extends R> repositoryInterface) {
        super(repositoryInterface);
    }

    @Override
    protected RepositoryFactorySupport createRepositoryFactory(EntityManager entityManager) {
        return new BaseDaoFactory<>(entityManager);
    }

    private static class BaseDaoFactory<TEntity extends BaseEntity> extends JpaRepositoryFactory {
        private final EntityManager entityManager;

        public BaseDaoFactory(EntityManager entityManager) {
            super(entityManager);
            this.entityManager = entityManager;
        }

        @Override
        protected JpaRepositoryImplementation<?, ?> getTargetRepository(RepositoryInformation information, EntityManager entityManager) {
            // The entity class comes from the repository's domain type; the manager stored at
            // construction is used, not the one passed to this method.
            return new BaseDao<TEntity>((Class<TEntity>) information.getDomainType(), this.entityManager);
        }

        @Override
        protected Class<?> getRepositoryBaseClass(RepositoryMetadata metadata) {
            // Reporting BaseDao here lets Spring Data route the repository's base methods,
            // including the IDao ones, to this class.
            return BaseDao.class;
        }
    }
}
