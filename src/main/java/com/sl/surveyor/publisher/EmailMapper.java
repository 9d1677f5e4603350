package com.sl.surveyor.publisher;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Select;

/**
 * MyBatis mapper for the email table. The count and delete statements are given inline, and delete
 * binds its argument through #{id}.
 */
public interface EmailMapper {

    @Select("select count(*) from email")
    int getRecordCount();

    List<EmailRecord> selectEmails();

    int insertEmail(EmailRecord emailRecord);

    @Delete("delete from email where id = #{id}")
    int deleteEmail(int id);

    EmailRecord selectEmail(int id);
}
